/*
 * Names what the Expo host wires in: one package whose listeners run when the Application is
 * created, and module classes that are built when the app loads.
 */
package expo.modules

import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module
import expo.modules.tuyejiappinfo.WelbelixAppInfoModule
import expo.modules.tuyejipush.WelbelixPushModule
import expo.modules.tuyejipush.WelbelixPushPackage
import expo.modules.tuyejitime.WelbelixTimeModule

/**
 * Expo autolinking 列表（通常由构建生成）：本 App 的 Package 与三个原生 module。
 */
object ExpoModulesPackageList {
  fun getPackageList(): List<Package> = listOf(WelbelixPushPackage())

  /**
   * Each class needs a no-argument constructor, because the host creates these modules by
   * reflection.
   */
  fun getModulesList(): List<Class<out Module>> = listOf(
    WelbelixPushModule::class.java,
    WelbelixTimeModule::class.java,
    WelbelixAppInfoModule::class.java
  )
}
