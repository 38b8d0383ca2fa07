package com.welbelix.mobile

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

// 测试扮演 JS 那一侧：由 Robolectric 按 manifest 启动 App，再经 Expo host 按名字调用模块。

fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

val ActivityController<MainActivity>.wrapper
  get() = get().reactActivityDelegate as ReactActivityDelegateWrapper

val ActivityController<MainActivity>.js: AppContext
  get() = wrapper.appContext
