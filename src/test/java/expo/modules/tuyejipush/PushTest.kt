/*
 * Drives the push module through the JavaScript host and the app's broadcast receiver. configure
 * writes the appkey and secret meta-data, either before launch or between calls. forgetInit clears
 * the process-wide init flag after each test. The tests cover configured, register's device id and
 * error codes, channel creation on app start, and which opened-notification links start the main
 * activity.
 */
package expo.modules.tuyejipush

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.alibaba.sdk.android.push.MessageReceiver
import com.welbelix.mobile.MainActivity
import com.welbelix.mobile.js
import com.welbelix.mobile.launch
import expo.modules.kotlin.exception.CodedException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val app = RuntimeEnvironment.getApplication()

  /** 测试自己填 meta-data：appkey 以数字存放，如同 manifest 里写数字时。 */
  private fun configure(secret: String = "secret") =
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.run {
      putInt("com.alibaba.app.appkey", 333123)
      putString("com.alibaba.app.appsecret", secret)
    }

  private fun registerError() =
    assertThrows(CodedException::class.java) { launch().js.call("WelbelixPush", "register") }

  // WelbelixPush 是进程级单例：别让一个测试的初始化留给下一个
  @After
  fun forgetInit() = ReflectionHelpers.setStaticField(WelbelixPush::class.java, "initialized", false)

  @Test
  fun configuredNeedsBothValues() {
    val js = launch().js
    // This configure runs after launch, so configured must reflect the meta-data present when it
    // is called.
    configure()
    assertEquals(true, js.call("WelbelixPush", "configured"))
    // A secret made only of whitespace counts as missing.
    configure(secret = " ")
    assertEquals(false, js.call("WelbelixPush", "configured"))
  }

  @Test
  fun registerKeepsOneDeviceId() {
    configure()
    val js = launch().js
    val id = js.call("WelbelixPush", "register") as String
    assertTrue(id.isNotBlank())
    // A second register must give the same id, because the SDK stores it in SharedPreferences and
    // reuses it.
    assertEquals(id, js.call("WelbelixPush", "register"))
  }

  @Test
  fun registerRejectsUnconfiguredAndOffline() {
    // There is no meta-data yet, so the rejection code is NOT_CONFIGURED rather than an SDK
    // failure.
    assertEquals("NOT_CONFIGURED", registerError().code)
    configure()
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    val offline = registerError()
    assertEquals("REGISTER_FAILED", offline.code)
    // The SDK's onFailed code and message are carried at the end of the REGISTER_FAILED message.
    assertTrue(offline.message!!.endsWith("NETWORK_UNAVAILABLE no active network"))
  }

  @Test
  fun configuredStartCreatesChannelsOnce() {
    configure()
    // Running onCreate again replays the lifecycle listeners, this time with meta-data present, so
    // the channels get created.
    app.onCreate()
    val nm = app.getSystemService(NotificationManager::class.java)!!
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("welbelix_critical").importance)
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("welbelix_default").importance)
    assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("welbelix_chat").importance)
    nm.deleteNotificationChannel("welbelix_chat")
    // The init flag is already set, so a second init must not recreate the deleted channel.
    WelbelixPush.init(app)
    assertNull(nm.getNotificationChannel("welbelix_chat"))
  }

  private fun open(extraMap: String): Intent? {
    // The broadcast is scoped to the app's package, so only the app's own receiver gets it.
    app.sendBroadcast(
      Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED).setPackage(app.packageName)
        .putExtra(MessageReceiver.EXTRA_MAP, extraMap)
    )
    // Delivery runs on the main looper, and idling it runs onReceive before the started activity
    // is read.
    shadowOf(Looper.getMainLooper()).idle()
    // This is null when the receiver started no activity.
    return shadowOf(app).nextStartedActivity
  }

  @Test
  fun openedNotificationOpensOnlyWelbelixLinks() {
    val intent = open("""{"url":"welbelix://event/42"}""")!!
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("welbelix://event/42", intent.dataString)
    assertEquals(app.packageName, intent.`package`)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.flags)
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    // An https link and truncated JSON must both start nothing, and the receiver must not crash on
    // either.
    assertNull(open("""{"url":"https://example.com/x"}"""))
    assertNull(open("""{"url":"""))
  }
}
