// Stand-in for React Native's DefaultNewArchitectureEntryPoint, written from this project's callers. This
// host renders nothing; the flag only tells the delegate which renderer the app asks for.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static final boolean fabricEnabled = true;

  private DefaultNewArchitectureEntryPoint() {}
}
