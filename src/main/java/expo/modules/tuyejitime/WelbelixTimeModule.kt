/*
 * Exposes a native module named WelbelixTime that streams GNSS fixes and satellite counts to
 * JavaScript, measures the local clock offset against an NTP server, and can restart its own app.
 * startGnss registers a location listener and a GNSS status callback, and both feed
 * sendEvent("onGnss") with either a "fix" or a "satellites" payload. Those two listeners are held
 * in fields, which are the only shared state; stopGnss and OnDestroy clear them. ntpSync runs on
 * the IO dispatcher, calling ntpOnce several times and keeping the sample with the smallest round
 * trip.
 */
package expo.modules.tuyejitime

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 涂夜季校时原生桥——一个 Expo Module 承载三件事：
 *
 *   1. startGnss/stopGnss：GNSS 定位流 + 卫星状态流，经事件通道回传给 JS。
 *   2. ntpSync：NTP/SNTP 对时（含 round-trip delay 筛选）。
 *   3. restartApp：轻量重启 App。
 *
 * 不修改系统时间——只读取与上报。
 */
class WelbelixTimeModule : Module() {
  /**
   * A non-null listener means GNSS is running, and startGnss uses it as its guard against
   * registering twice.
   */
  private var locationListener: LocationListener? = null
  private var gnssCallback: GnssStatus.Callback? = null
  /**
   * Delivers GnssStatus callbacks on the main thread, the same looper that location updates use.
   */
  private val handler = Handler(Looper.getMainLooper())

  override fun definition() = ModuleDefinition {
    Name("WelbelixTime")

    // onGnss 携带 { kind: "fix"|"satellites", ... } 两类负载。
    Events("onGnss")

    Function("startGnss") {
      startGnss()
    }

    Function("stopGnss") {
      stopGnss()
    }

    Function("restartApp") {
      // 轻量重启：直接拉起自己的主 Activity 并结束进程。
      // 本模块只重启自己，不拉起其他 App。
      val ctx = appContext.reactContext ?: return@Function false
      // Returns false instead of throwing when the package has no launchable activity.
      val launchIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        ?: return@Function false
      val component = launchIntent.component ?: return@Function false
      ctx.startActivity(Intent.makeRestartActivityTask(component))
      // 由本进程自行结束。
      Runtime.getRuntime().exit(0)
      true
    }

    // ntpOnce blocks on DNS and a UDP receive, so it runs on Dispatchers.IO rather than the JS or
    // main thread.
    Coroutine("ntpSync") { host: String, samples: Int, timeoutMs: Int ->
      withContext(Dispatchers.IO) {
        ntpSync(host, samples, timeoutMs)
      }
    }

    // Unregisters both listeners when the module is torn down, so the LocationManager does not
    // keep calling into a dead module.
    OnDestroy {
      stopGnss()
    }
  }

  /**
   * Resolved on every access and is null while there is no React context, so each caller must
   * handle null.
   */
  private val locationManager: LocationManager?
    get() = appContext.reactContext
      ?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

  private fun hasFineLocation(): Boolean {
    val ctx = appContext.reactContext ?: return false
    return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
  }

  @SuppressLint("MissingPermission") // 权限已由 hasFineLocation 校验
  private fun startGnss(): Boolean {
    // A repeated start reports success without registering a second listener.
    if (locationListener != null) return true
    if (!hasFineLocation()) return false
    val lm = locationManager ?: return false

    val listener = object : LocationListener {
      override fun onLocationChanged(location: Location) = emitFix(location)
      @Deprecated("Deprecated in Java")
      override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
      override fun onProviderEnabled(provider: String) {}
      override fun onProviderDisabled(provider: String) {}
    }
    val cb = object : GnssStatus.Callback() {
      override fun onSatelliteStatusChanged(status: GnssStatus) = emitSatellites(status)
    }

    return try {
      // Asks for a GPS fix every 1000 ms with no minimum distance, so updates arrive even when the
      // device is stationary.
      lm.requestLocationUpdates(
        LocationManager.GPS_PROVIDER,
        1000L, // 1Hz
        0f,
        listener,
        Looper.getMainLooper()
      )
      lm.registerGnssStatusCallback(cb, handler)
      // The fields are set only after both registrations succeed. After a failure they stay null,
      // so a later startGnss tries again.
      locationListener = listener
      gnssCallback = cb
      true
    } catch (_: SecurityException) {
      lm.removeUpdates(listener)
      false
    } catch (_: IllegalArgumentException) {
      false // GPS provider 不可用
    }
  }

  /**
   * Does nothing when GNSS is not running. Clearing the fields lets startGnss register again
   * afterwards.
   */
  private fun stopGnss() {
    val lm = locationManager
    locationListener?.let { lm?.removeUpdates(it) }
    gnssCallback?.let { lm?.unregisterGnssStatusCallback(it) }
    locationListener = null
    gnssCallback = null
  }

  private fun emitFix(loc: Location) {
    // loc.time 是 GPS 时刻（ms 级）；elapsedRealtimeNanos 是定位发生时刻。
    // nowWall - locAgeMs 即定位时刻对应的系统钟时间，再减 loc.time 即系统钟偏差。
    val locAgeMs =
      (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000.0
    val nowWall = System.currentTimeMillis().toDouble()
    // Worked example: a fix taken 250 ms ago, with nowWall 1,000,000 and loc.time 999,700, gives
    // (1,000,000 − 250) − 999,700 = 50. The system clock is 50 ms ahead of GPS time.
    val offsetMs = (nowWall - locAgeMs) - loc.time

    sendEvent(
      "onGnss",
      mapOf(
        "kind" to "fix",
        "gpsTime" to loc.time.toDouble(),
        "offsetMs" to offsetMs,
        "accuracyM" to if (loc.hasAccuracy()) loc.accuracy.toDouble() else null,
        "altitudeM" to if (loc.hasAltitude()) loc.altitude else null,
        "lat" to loc.latitude,
        "lng" to loc.longitude,
        "speedMps" to if (loc.hasSpeed()) loc.speed.toDouble() else null,
        "bearingDeg" to if (loc.hasBearing()) loc.bearing.toDouble() else null,
        "mocked" to isMock(loc),
        "at" to System.currentTimeMillis().toDouble()
      )
    )
  }

  @Suppress("DEPRECATION")
  private fun isMock(loc: Location): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) loc.isMock else loc.isFromMockProvider

  /**
   * The counts are indexed by constellation type. Types outside 0..7 are clamped into slot 0 or 7,
   * so they are counted under "other".
   */
  private fun emitSatellites(status: GnssStatus) {
    // ConstellationType: 1=GPS 3=GLONASS 4=QZSS(日本) 5=BEIDOU 6=GALILEO
    val visible = IntArray(8)
    val used = IntArray(8)
    for (i in 0 until status.satelliteCount) {
      val ct = status.getConstellationType(i).coerceIn(0, 7)
      visible[ct]++
      if (status.usedInFix(i)) used[ct]++
    }
    sendEvent(
      "onGnss",
      mapOf(
        "kind" to "satellites",
        "visible" to counts(visible),
        "used" to counts(used),
        "usedTotal" to used.sum(),
        "at" to System.currentTimeMillis().toDouble()
      )
    )
  }

  /**
   * Example: with GPS 6, BeiDou 9 and 2 in slot 0, the result is gps 6, beidou 9, other 2, and
   * every other constellation is 0.
   */
  private fun counts(byType: IntArray): Map<String, Int> {
    val other = byType.indices
      .filter {
        it !in setOf(
          GnssStatus.CONSTELLATION_GPS,
          GnssStatus.CONSTELLATION_GLONASS,
          GnssStatus.CONSTELLATION_QZSS,
          GnssStatus.CONSTELLATION_BEIDOU,
          GnssStatus.CONSTELLATION_GALILEO
        )
      }
      .sumOf { byType[it] }
    return mapOf(
      "beidou" to byType[GnssStatus.CONSTELLATION_BEIDOU],
      "gps" to byType[GnssStatus.CONSTELLATION_GPS],
      "glonass" to byType[GnssStatus.CONSTELLATION_GLONASS],
      "galileo" to byType[GnssStatus.CONSTELLATION_GALILEO],
      "qzss" to byType[GnssStatus.CONSTELLATION_QZSS],
      "other" to other
    )
  }

  // --- SNTP 对时 ------------------------------------------------------------

  private fun ntpSync(host: String, samples: Int, timeoutMs: Int): Map<String, Any> {
    // Samples are clamped to the range 1..8, so 0 becomes 1 and 20 becomes 8.
    val k = samples.coerceIn(1, 8)
    var best: DoubleArray? = null // [offsetMs, roundTripMs]
    var lastError: Exception? = null
    repeat(k) {
      try {
        val s = ntpOnce(host, timeoutMs)
        // Keeps the sample with the shortest round trip, because less network delay leaves less
        // room for asymmetric path error in the offset.
        if (best == null || s[1] < best!![1]) best = s
      } catch (e: Exception) {
        lastError = e
      }
    }
    // Throws only when every sample failed. The message uses the last error, or falls back to the
    // host name.
    val got = best ?: throw CodedException(
      "NTP_FAILED",
      "网络对时失败：${lastError?.message ?: host}",
      lastError
    )
    return mapOf(
      "offsetMs" to got[0],
      "roundTripMs" to got[1],
      "server" to host,
      "at" to System.currentTimeMillis().toDouble()
    )
  }

  /** 一次 mode-3 客户端往返，返回 [对时偏移 ms, 往返延迟 ms]。 */
  private fun ntpOnce(host: String, timeoutMs: Int): DoubleArray {
    // use closes the socket even when receive throws SocketTimeoutException after timeoutMs;
    // ntpSync catches that exception per sample.
    DatagramSocket().use { socket ->
      socket.soTimeout = timeoutMs
      val addr = InetAddress.getByName(host)
      val tx = ByteArray(48)
      tx[0] = 0x1B // LI=0, VN=3, Mode=3(client)

      val t0 = System.currentTimeMillis().toDouble() // 墙钟发送时刻
      val sent = SystemClock.elapsedRealtimeNanos() // 用于延迟测量（不受校时干扰）
      socket.send(DatagramPacket(tx, tx.size, addr, 123))

      val rx = ByteArray(48)
      socket.receive(DatagramPacket(rx, rx.size))
      val rtt = (SystemClock.elapsedRealtimeNanos() - sent) / 1_000_000.0
      // The receive time is derived from the monotonic clock, so a wall-clock step during the
      // exchange does not distort t3.
      val t3 = t0 + rtt

      val leap = (rx[0].toInt() shr 6) and 0x3
      val mode = rx[0].toInt() and 0x7
      val stratum = rx[1].toInt() and 0xFF
      // Accepts only server or broadcast replies. A leap value of 3 (alarm), stratum 0 or stratum
      // above 15 marks the server as unsynchronized.
      if (mode != 4 && mode != 5) error("bad mode $mode")
      if (leap == 3 || stratum == 0 || stratum > 15) error("server not synced")

      // t2=服务器接收时间戳(offset32)、t3s=服务器发送时间戳(offset40)。
      val t2 = readTimestamp(rx, 32)
      val t3s = readTimestamp(rx, 40)
      // 本机钟相对服务器的偏差（本机 - 服务器）
      val offsetMs = -(((t2 - t0) + (t3s - t3)) / 2.0)
      // 往返延迟扣除服务器处理耗时
      val delayMs = (t3 - t0) - (t3s - t2)
      return doubleArrayOf(offsetMs, delayMs)
    }
  }

  /** 读 8 字节 NTP 64 位时间戳为 Unix 毫秒。 */
  private fun readTimestamp(buf: ByteArray, offset: Int): Double {
    var secs = 0L
    // The seconds are read as a big-endian unsigned 32-bit value, and Long keeps them from going
    // negative.
    for (i in 0 until 4) secs = (secs shl 8) or (buf[offset + i].toLong() and 0xFF)
    var frac = 0L
    for (i in 4 until 8) frac = (frac shl 8) or (buf[offset + i].toLong() and 0xFF)
    val unixSecs = secs - 2208988800L // 1900→1970 的秒差
    // The fraction is in units of 1/2^32 second, so a fraction of 0x80000000 adds 500 ms.
    return unixSecs * 1000.0 + frac * 1000.0 / 4294967296.0
  }
}
