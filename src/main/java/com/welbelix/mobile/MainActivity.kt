package com.welbelix.mobile

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  /**
   * The theme is set before super.onCreate, so it is in force before React creates any view.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // 把启动主题换成 AppTheme
    setTheme(R.style.AppTheme)
    // 不把 savedInstanceState 传给父类：不恢复上次被系统回收时留下的状态，每次都从头启动
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. There the RootView is created and
   * you can specify the renderer you wish to use - the new renderer (Fabric) or the old renderer
   * (Paper).
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // Expo 集成：用 ReactActivityDelegateWrapper 包住默认的 delegate
    return ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled
      ) {}
    )
  }

  /**
   * Android 11 及以下：按返回键时用 moveTaskToBack(false) 把任务压到后台，而不是结束 Activity；
   * 压不下去时再走默认处理。更高版本直接走默认处理。
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // With false, the task moves back only when this activity is the task root. Otherwise it
      // returns false and the default handling finishes the activity.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      // Return here so the default handling does not also run after the task has gone to the
      // background.
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
