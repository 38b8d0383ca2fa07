/*
 * Exercises the time module through the JavaScript host: GNSS fixes and satellite counts streamed
 * as onGnss events, SNTP sync against a local responder, and app restart. The GNSS tests grant or
 * withhold fine location, feed the shadow location manager, and idle the main looper so the
 * callbacks run. sntp binds a UDP responder, runs the test body while it answers, then closes the
 * socket and joins its thread. A security manager that throws catches restartApp at System.exit.
 */
package expo.modules.tuyejitime

import android.Manifest
import android.content.Intent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.welbelix.mobile.MainActivity
import com.welbelix.mobile.js
import com.welbelix.mobile.launch
import expo.modules.kotlin.exception.CodedException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.Permission
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimeTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun startGnssNeedsFineLocation() {
    // Fine location is not granted here, so startGnss answers false rather than throwing.
    assertEquals(false, launch().js.call("WelbelixTime", "startGnss"))
  }

  @Test
  fun gnssStreamsFixesAndSatellitesUntilStoppedOrDestroyed() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val started = launch()
    val js = started.js
    val events = mutableListOf<Map<String, Any?>>()
    js.addListener { _, event, body -> if (event == "onGnss") events += body!! }
    val lm = shadowOf(app.getSystemService(LocationManager::class.java))
    val before = System.currentTimeMillis()
    // 定位发生在 200 ms 前，GPS 时刻比系统钟早 1000 ms → offsetMs 为 800（加上测试本身耗时）
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
      time = before - 1000
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - 200_000_000
      latitude = 31.2
      longitude = 121.5
    }
    fun deliver() {
      lm.simulateLocation(fix)
      shadowOf(Looper.getMainLooper()).idle()
    }

    assertEquals(true, js.call("WelbelixTime", "startGnss"))
    // Starting twice must not subscribe twice: one delivered fix still yields exactly one event.
    assertEquals(true, js.call("WelbelixTime", "startGnss"))
    deliver()
    assertEquals(1, events.size)
    val offset = events[0]["offsetMs"] as Double
    assertEquals("fix", events[0]["kind"])
    assertTrue("$offset", offset >= 800 && offset <= 800 + System.currentTimeMillis() - before)
    assertEquals(121.5, events[0]["lng"])

    // GPS 两颗（一颗参与定位）、北斗一颗、类型 9 归入 other
    val status = GnssStatus.Builder()
      .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 40f, 30f, 90f, true, true, true, false, 0f, false, 0f)
      .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 20f, 10f, 45f, true, true, false, false, 0f, false, 0f)
      .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 3, 35f, 50f, 180f, true, true, true, false, 0f, false, 0f)
      .addSatellite(9, 4, 30f, 40f, 270f, true, true, true, false, 0f, false, 0f)
      .build()
    // Used counts follow the usedInFix flag, the eighth argument above. Satellites 1, 3 and 4 are
    // used and 2 is only visible, so gps shows 2 visible and 1 used, and usedTotal is 1 + 1 + 1 =
    // 3.
    lm.simulateGnssStatus(status)
    shadowOf(Looper.getMainLooper()).idle()
    val satellites = events[1]
    assertEquals("satellites", satellites["kind"])
    // Constellations with no satellites still appear, each with a count of 0.
    val zeros = mapOf("glonass" to 0, "galileo" to 0, "qzss" to 0)
    assertEquals(mapOf("beidou" to 1, "gps" to 2, "other" to 1) + zeros, satellites["visible"])
    assertEquals(mapOf("beidou" to 1, "gps" to 1, "other" to 1) + zeros, satellites["used"])
    assertEquals(3, satellites["usedTotal"])

    js.call("WelbelixTime", "stopGnss")
    // After stopGnss, a delivered fix must produce no event.
    deliver()
    js.call("WelbelixTime", "startGnss")
    // Destroying the activity runs the module's OnDestroy, which must stop the restarted stream,
    // so events stays at 2.
    started.destroy()
    deliver()
    assertEquals(2, events.size)
  }

  /** 测试自己在 127.0.0.1:123 跑的 SNTP 应答方：时间戳由时钟算出，服务器比本机快 5 s。 */
  private fun sntp(header: Int, stratum: Int, reply: Boolean = true, body: () -> Unit) {
    val socket = DatagramSocket(123, InetAddress.getByName("127.0.0.1"))
    val server = thread {
      val packet = DatagramPacket(ByteArray(48), 48)
      while (!socket.isClosed) {
        // receive throws once the test thread closes the socket, and that ends the loop.
        runCatching { socket.receive(packet) }.getOrNull() ?: break
        // Reading requests without answering them makes the client wait out its timeout.
        if (!reply) continue
        val out = ByteArray(48)
        // Per SNTP, the first byte packs leap indicator, version and mode, and the second byte is
        // the stratum.
        out[0] = header.toByte()
        out[1] = stratum.toByte()
        val ms = System.currentTimeMillis() + 5000
        // NTP counts seconds from 1900, and 2208988800 is the gap from 1900 to the Unix epoch of
        // 1970.
        val secs = ms / 1000 + 2208988800L
        // Milliseconds are scaled to a 32-bit binary fraction, so 500 ms becomes 2147483648, which
        // is half of 2^32.
        val frac = (ms % 1000) * 4294967296L / 1000
        // Offsets 32 and 40 hold the receive and transmit timestamps, written identically, while
        // the originate timestamp stays zero.
        for (at in intArrayOf(32, 40)) {
          // Written big-endian: i = 0 stores the top byte, shifted by 24.
          for (i in 0 until 4) out[at + i] = (secs shr (24 - 8 * i)).toByte()
          for (i in 0 until 4) out[at + 4 + i] = (frac shr (24 - 8 * i)).toByte()
        }
        runCatching { socket.send(DatagramPacket(out, 48, packet.socketAddress)) }
      }
    }
    // 等应答线程退出，端口才真正释放，下一个应答方才能再绑定
    try {
      body()
    } finally {
      socket.close()
      server.join()
    }
  }

  @Test
  fun ntpSyncGivesOffsetAndRoundTrip() {
    val js = launch().js
    sntp(header = 0x24, stratum = 2) {
      val before = System.currentTimeMillis()
      @Suppress("UNCHECKED_CAST")
      val result = js.call("WelbelixTime", "ntpSync", "127.0.0.1", 3, 2000) as Map<String, Any>
      val spent = System.currentTimeMillis() - before
      val offset = result["offsetMs"] as Double
      // The server runs 5000 ms ahead, so offsetMs sits near -5000, allowing for the call's
      // duration and 1 ms of slack.
      assertTrue("$offset", offset <= -5000 + 1 && offset >= -5000 - spent - 1)
      assertTrue((result["roundTripMs"] as Double) in 0.0..spent.toDouble())
      assertEquals("127.0.0.1", result["server"])
      assertTrue((result["at"] as Double) >= before)
    }
  }

  @Test
  fun ntpSyncFailsOnBadModeUnsyncedServerOrTimeout() {
    val js = launch().js
    fun failure() = assertThrows(CodedException::class.java) {
      js.call("WelbelixTime", "ntpSync", "127.0.0.1", 2, 300)
    }.code
    // 0x23 is mode 3, a client packet rather than a server reply.
    sntp(header = 0x23, stratum = 2) { assertEquals("NTP_FAILED", failure()) }
    // 0xE4 sets leap indicator 3, meaning unsynchronized, with version 4 and server mode.
    sntp(header = 0xE4, stratum = 2) { assertEquals("NTP_FAILED", failure()) }
    // Stratum 0 marks a server that is not synchronized.
    sntp(header = 0x24, stratum = 0) { assertEquals("NTP_FAILED", failure()) }
    sntp(header = 0x24, stratum = 2, reply = false) { assertEquals("NTP_FAILED", failure()) }
  }

  @Test
  fun restartAppStartsLaunchActivityInFreshTaskThenExits() {
    val js = launch().js
    val old = System.getSecurityManager()
    // Turns System.exit into a SecurityException so the test JVM keeps running, while every other
    // permission check passes.
    System.setSecurityManager(object : SecurityManager() {
      override fun checkPermission(perm: Permission) {}
      override fun checkExit(status: Int) = throw SecurityException("exit $status")
    })
    try {
      assertEquals("exit 0", assertThrows(SecurityException::class.java) { js.call("WelbelixTime", "restartApp") }.message)
    } finally {
      System.setSecurityManager(old)
    }
    // restartApp starts the launch activity before exiting, so the intent is recorded even though
    // the call threw.
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
  }
}
