/*
 * Initializes the Aliyun push SDK once per process and creates three notification channels, but
 * only when the manifest meta-data holds a non-blank app key and secret. init checks the
 * initialized flag, then configured, then runs the SDK init and channel creation. The flag is set
 * only after both succeed, so a failed attempt can be retried by a later call.
 */
package expo.modules.tuyejipush

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory

/**
 * 阿里云 Push 的初始化 & 通道配置。
 *
 * 为了在没配置推送时绝不影响 App 启动，所有初始化都先过 [configured] 守卫：
 *  - 读 `AndroidManifest` 里的 meta-data `com.alibaba.app.appkey` 和 `com.alibaba.app.appsecret`
 * 没填 → 整个推送直接跳过，App 照常启动。
 */
object WelbelixPush {
  const val TAG = "WelbelixPush"

  /**
   * Volatile so that a write from one thread is visible to reads on other threads.
   */
  @Volatile
  var initialized = false
    private set

  // 通知通道 ID
  const val CHANNEL_DEFAULT = "welbelix_default"
  const val CHANNEL_CRITICAL = "welbelix_critical"
  const val CHANNEL_CHAT = "welbelix_chat"

  /**
   * 判断推送是否配好了（manifest 里 appkey 和 appsecret 都不为空）。
   */
  fun configured(context: Context): Boolean {
    return try {
      val appInfo = context.packageManager.getApplicationInfo(
        context.packageName,
        PackageManager.GET_META_DATA
      )
      val meta = appInfo.metaData ?: return false
      // The key is read with get and toString, so a numeric meta-data value is accepted, but the
      // secret must be stored as a string or getString yields null.
      val appKey = meta.get("com.alibaba.app.appkey")?.toString()?.takeIf { it.isNotBlank() }
      val appSecret = meta.getString("com.alibaba.app.appsecret")?.takeIf { it.isNotBlank() }
      appKey != null && appSecret != null
    } catch (_: Exception) {
      // Any lookup failure, such as the package not being found, counts as not configured instead
      // of crashing startup.
      false
    }
  }

  fun init(application: Application) {
    if (initialized) return
    if (!configured(application)) {
      Log.w(TAG, "aliyun push not configured, skip init")
      return
    }
    try {
      PushServiceFactory.init(application)
      createChannels(application)
      initialized = true
    } catch (t: Throwable) {
      Log.e(TAG, "aliyun push init failed", t)
    }
  }

  private fun createChannels(context: Context) {
    // Channels exist only on API 26 and up; on older versions this returns early and init still
    // marks success.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val critical = NotificationChannel(
      CHANNEL_CRITICAL,
      "紧急通知",
      NotificationManager.IMPORTANCE_HIGH  // 高优先级：前台弹窗 + 响铃/震动
    ).apply {
      description = "主办方的紧急通知、活动改时间改地点或取消"
      enableVibration(true)
      enableLights(true)
    }

    val default = NotificationChannel(
      CHANNEL_DEFAULT,
      "活动通知",
      NotificationManager.IMPORTANCE_DEFAULT // 普通优先级
    ).apply {
      description = "报名结果、发车时间、路书更新、出发提醒、成绩"
    }

    val chat = NotificationChannel(
      CHANNEL_CHAT,
      "群聊消息",
      NotificationManager.IMPORTANCE_LOW // 低优先级：不发声
    ).apply {
      description = "活动群的新消息（合并成一条，不显示内容）"
    }

    // Passing channel IDs that already exist does not create duplicate channels.
    nm.createNotificationChannels(listOf(critical, default, chat))
  }
}
