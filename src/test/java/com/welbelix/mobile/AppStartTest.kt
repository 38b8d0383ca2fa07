/*
 * Launches the app and its main activity under Robolectric and checks the startup wiring as the
 * JavaScript side sees it: theme, delegate, loaded component, registered modules, and the push log
 * when no keys are set. Other tests cover back-press behaviour by API level and what the app-info
 * module reports. sdk changes the reported API level partway through a test.
 */
package com.welbelix.mobile

import android.os.Build
import com.facebook.react.defaults.DefaultReactActivityDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Overwrites Build.VERSION.SDK_INT by reflection, so any code that reads it afterwards sees the
   * new level, even in an activity that is already running.
   */
  private fun sdk(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)

  @Test
  fun startLoadsMainRegistersModulesAndSkipsUnconfiguredPush() {
    val started = launch()
    assertEquals(R.style.AppTheme, shadowOf(started.get()).callGetThemeResId())
    assertTrue(started.wrapper.isNewArchitectureEnabled)
    assertTrue(started.wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", started.wrapper.delegate.loadedComponent)
    assertEquals(setOf("WelbelixPush", "WelbelixTime", "WelbelixAppInfo"), started.js.moduleNames)
    assertTrue(ShadowLog.getLogsForTag("WelbelixPush").any { it.msg.contains("not configured") })
  }

  @Test
  fun backPressMovesTaskBackUpToApi30AndFinishesAbove() {
    val old = launch().get()
    // This activity was launched at the default level and is pressed at 30: it must stay alive,
    // moving its task back instead of finishing.
    sdk(30)
    old.onBackPressed()
    assertFalse(old.isFinishing)
    sdk(35)
    val current = launch().get()
    current.onBackPressed()
    assertTrue(current.isFinishing)
  }

  @Test
  fun packageName() {
    assertEquals("com.welbelix.mobile", launch().js.call("WelbelixAppInfo", "packageName"))
  }

  @Test
  fun installSourceByApiLevelAndNullOnFailure() {
    val js = launch().js
    // API 30 起 getInstallSourceInfo 未登记该包时抛异常 → null
    assertNull(js.call("WelbelixAppInfo", "installSource"))
    val pm = shadowOf(app.packageManager)
    // When both the initiating and the installing package are set, the installing one is reported.
    pm.setInstallSourceInfo(app.packageName, "com.initiator", "com.android.vending")
    assertEquals("com.android.vending", js.call("WelbelixAppInfo", "installSource"))
    // Without an installing package, the initiating package is reported instead.
    pm.setInstallSourceInfo(app.packageName, "com.initiator", null)
    assertEquals("com.initiator", js.call("WelbelixAppInfo", "installSource"))
    // Below API 30 the answer comes from the deprecated installer-package-name lookup.
    sdk(29)
    @Suppress("DEPRECATION")
    app.packageManager.setInstallerPackageName(app.packageName, "com.legacy.store")
    assertEquals("com.legacy.store", js.call("WelbelixAppInfo", "installSource"))
  }
}
