/*
 * Exposes two synchronous JS functions: one returns the app's own package name and the other the
 * package name of whatever installed it. Both return null when no React context is attached, and
 * installSource also returns null on any exception.
 */
package expo.modules.tuyejiappinfo

import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * 小 module：告诉 JS「这个包是从哪装的」（安装器的包名）。
 *
 * JS 端：`requireNativeModule('WelbelixAppInfo').installSource()`。取不到或失败时返回 null。
 */
class WelbelixAppInfoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("WelbelixAppInfo")

    // 包名（自检 / 排查显示用）
    Function("packageName") {
      appContext.reactContext?.packageName
    }

    // 安装来源
    Function("installSource") {
      val context = appContext.reactContext ?: return@Function null
      val pm = context.packageManager
      val pkg = context.packageName
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val info = pm.getInstallSourceInfo(pkg)
          // On Android 11 and up, the installing package is preferred, and the package that
          // initiated the install is used when it is null.
          info.installingPackageName ?: info.initiatingPackageName
        } else {
          @Suppress("DEPRECATION")
          pm.getInstallerPackageName(pkg)
        }
      } catch (_: Exception) {
        null
      }
    }
  }
}
