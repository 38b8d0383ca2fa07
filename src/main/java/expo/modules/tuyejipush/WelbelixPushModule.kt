package expo.modules.tuyejipush

import android.app.Application
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * 项目自身的 Expo 原生模块：封装阿里云 Push 的注册 + 通道初始化。
 *
 * 设计要点：
 * - 一切先 [WelbelixPush.init]（内含 configured 守卫）——没推送就当不存在。
 * - register 成功后再取 deviceId；失败 reject 带 code + message。
 */
class WelbelixPushModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("WelbelixPush")

    // 返回推送是否已配置；还没有 context 时返回 false
    Function("configured") {
      // Returns false when there is no React context yet.
      appContext.reactContext?.let { WelbelixPush.configured(it) } ?: false
    }

    /**
     *  1) WelbelixPush.init（幂等 + 守卫）保证 SDK 已起
     *  2) cloudPushService.register(context, callback) → onSuccess 里取 deviceId
     * resolve(deviceId) / reject("REGISTER_FAILED" | "NOT_CONFIGURED" | "NO_CONTEXT", msg)
     */
    AsyncFunction("register") { promise: Promise ->
      val context = appContext.reactContext?.applicationContext
      if (context == null) {
        promise.reject(CodedException("NO_CONTEXT", "App 还没准备好", null))
        return@AsyncFunction
      }

      // 兜底再触发一次初始化（正常由 Application.onCreate 已做）
      if (!WelbelixPush.initialized) {
        // init needs the Application, and applicationContext is that instance.
        WelbelixPush.init(context as Application)
      }
      // Checked again because init returns quietly when push is not configured or when SDK init
      // threw. Both cases reach JS as NOT_CONFIGURED.
      if (!WelbelixPush.initialized) {
        promise.reject(CodedException("NOT_CONFIGURED", "这个安装包没有配置推送", null))
        return@AsyncFunction
      }

      val push = PushServiceFactory.getCloudPushService()
      push.register(context, object : CommonCallback {
        override fun onSuccess(response: String?) {
          // The deviceId is read from the service after success; the response string is ignored.
          val deviceId = push.deviceId
          promise.resolve(deviceId)
        }
        // A null code or message is printed as "null". If both are null, the message ends in "null
        // null".
        override fun onFailed(errorCode: String?, errorMessage: String?) {
          promise.reject(
            CodedException("REGISTER_FAILED", "推送注册失败：$errorCode $errorMessage", null)
          )
        }
      })
    }
  }
}
