// Stand-in for the Alibaba Cloud push SDK's PushServiceFactory, written from this project's callers: init
// records the application for the one CloudPushService.
package com.alibaba.sdk.android.push.noonesdk

import android.content.Context
import com.alibaba.sdk.android.push.CloudPushService

object PushServiceFactory {
  private val service = CloudPushService()

  fun init(context: Context) {
    service.context = context.applicationContext
  }

  fun getCloudPushService(): CloudPushService = service
}
