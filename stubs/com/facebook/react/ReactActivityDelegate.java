// Stand-in for React Native's ReactActivityDelegate, written from this project's callers. It runs no
// JavaScript: loading the app records the main component.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final String mMainComponentName;
  private String mLoadedComponent;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  /** The component that loadApp was given; null until the app is loaded. */
  public String getLoadedComponent() {
    return mLoadedComponent;
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(mMainComponentName);
  }

  protected void loadApp(String appKey) {
    mLoadedComponent = appKey;
  }

  public void onDestroy() {}
}
