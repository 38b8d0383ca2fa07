// Stand-in for the Alibaba Cloud push SDK's MessageReceiver, written from this project's callers: a
// BroadcastReceiver that hands a "notification opened" broadcast (title, summary, extraMap) to
// onNotificationOpened. Its other callbacks are open no-ops.
package com.alibaba.sdk.android.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alibaba.sdk.android.push.notification.CPushMessage

abstract class MessageReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == ACTION_NOTIFICATION_OPENED) {
      onNotificationOpened(
        context,
        intent.getStringExtra(EXTRA_TITLE),
        intent.getStringExtra(EXTRA_SUMMARY),
        intent.getStringExtra(EXTRA_MAP)
      )
    }
  }

  open fun onNotification(context: Context, title: String?, summary: String?, extraMap: Map<String, String>?) {}

  open fun onMessage(context: Context, message: CPushMessage?) {}

  open fun onNotificationOpened(context: Context, title: String?, summary: String?, extraMap: String?) {}

  open fun onNotificationClickedWithNoAction(context: Context, title: String?, summary: String?, extraMap: String?) {}

  open fun onNotificationReceivedInApp(
    context: Context,
    title: String?,
    summary: String?,
    extraMap: Map<String, String>?,
    openType: Int,
    openActivity: String?,
    openUrl: String?
  ) {}

  open fun onNotificationRemoved(context: Context, messageId: String?) {}

  companion object {
    const val ACTION_NOTIFICATION_OPENED = "com.alibaba.sdk.android.push.NOTIFICATION_OPENED"
    const val EXTRA_TITLE = "title"
    const val EXTRA_SUMMARY = "summary"
    const val EXTRA_MAP = "extraMap"
  }
}
