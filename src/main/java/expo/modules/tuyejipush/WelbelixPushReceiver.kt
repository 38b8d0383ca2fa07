package expo.modules.tuyejipush

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import org.json.JSONObject

class WelbelixPushReceiver : MessageReceiver() {

    override fun onNotification(context: Context, title: String?, summary: String?, extraMap: Map<String, String>?) {
        // 通知到达设备（含后台）
    }

    override fun onMessage(context: Context, message: CPushMessage?) {
        // 透传消息（不处理）
    }

    override fun onNotificationOpened(context: Context, title: String?, summary: String?, extraMap: String?) {
        // 用户点击通知：插件自己解析 url 起 Activity，仅接受 welbelix:// 链接。
        val raw = try {
            // Malformed JSON yields null, and a missing key yields an empty string, which the next
            // check rejects.
            if (extraMap.isNullOrBlank()) null else JSONObject(extraMap).optString("url")
        } catch (_: Exception) {
            null
        }
        if (raw.isNullOrBlank() || !raw.startsWith("welbelix://")) return
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(raw))
            // Pinning the package stops another app from handling the link.
            intent.setPackage(context.packageName)
            // NEW_TASK allows launching from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Launch failures, such as no matching activity, are only logged.
            Log.w(WelbelixPush.TAG, "open $raw failed", e)
        }
    }

    override fun onNotificationClickedWithNoAction(context: Context, title: String?, summary: String?, extraMap: String?) {}

    override fun onNotificationReceivedInApp(
        context: Context,
        title: String?,
        summary: String?,
        extraMap: Map<String, String>?,
        openType: Int,
        openActivity: String?,
        openUrl: String?
    ) {}

    override fun onNotificationRemoved(context: Context, messageId: String?) {}
}
