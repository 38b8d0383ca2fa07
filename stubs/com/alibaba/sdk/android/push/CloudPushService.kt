// Stand-in for the Alibaba Cloud push SDK's CloudPushService and CommonCallback, written from this project's
// callers: the SDK is not served here. No push server is reached. Register fails through onFailed before
// PushServiceFactory.init or without an active network; otherwise it gives this install a device id, made
// once at random and kept in SharedPreferences.
package com.alibaba.sdk.android.push

import android.content.Context
import android.net.ConnectivityManager
import java.util.UUID

interface CommonCallback {
  fun onSuccess(response: String?)

  fun onFailed(errorCode: String?, errorMessage: String?)
}

class CloudPushService internal constructor() {
  /** The application context that PushServiceFactory.init gave; null before init. */
  internal var context: Context? = null

  private val prefs
    get() = context?.getSharedPreferences("alibaba_push", Context.MODE_PRIVATE)

  /** This install's device id; null until a register succeeds. */
  val deviceId: String?
    get() = prefs?.getString(DEVICE_ID, null)

  fun register(context: Context, callback: CommonCallback) {
    val prefs = prefs ?: return callback.onFailed("NOT_INITIALIZED", "PushServiceFactory.init was not called")
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    @Suppress("DEPRECATION")
    if (connectivity.activeNetworkInfo?.isConnected != true) {
      return callback.onFailed("NETWORK_UNAVAILABLE", "no active network")
    }
    val id = deviceId ?: UUID.randomUUID().toString().replace("-", "").also {
      prefs.edit().putString(DEVICE_ID, it).apply()
    }
    callback.onSuccess(id)
  }

  private companion object {
    const val DEVICE_ID = "device_id"
  }
}
