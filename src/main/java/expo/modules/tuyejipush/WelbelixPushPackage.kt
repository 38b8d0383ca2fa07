package expo.modules.tuyejipush

import android.app.Application
import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

/**
 * 项目的 Expo Package：挂上 Application 生命周期，让推送随 App 启动即初始化。
 */
class WelbelixPushPackage : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = listOf(
    object : ApplicationLifecycleListener {
      // Runs before any JS loads. Later calls to init return at once once this succeeds.
      override fun onCreate(application: Application) {
        // 进程启动即初始化阿里云 Push SDK（若配置了 appkey 和 appsecret）
        WelbelixPush.init(application)
      }
    }
  )
}
