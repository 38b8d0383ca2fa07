/*
 * Starts the app process, then passes Application creation to the lifecycle listeners of the
 * autolinked Expo packages.
 */
package com.welbelix.mobile

import android.app.Application
import expo.modules.ApplicationLifecycleDispatcher

class MainApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    // 交给 Expo：跑各 Package 的生命周期监听（推送在这里初始化）
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
