package com.welbelix.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * README 的启动命令（不在 `mvn test` 的默认测试里）：Robolectric 按 manifest 建起 MainApplication 和
 * MainActivity，然后只做 JS 那一侧的事——列出注册的模块，调用 packageName / installSource / configured。
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val js = launch().js
    println("modules: ${js.moduleNames}")
    for ((module, function) in listOf(
      "WelbelixAppInfo" to "packageName",
      "WelbelixAppInfo" to "installSource",
      "WelbelixPush" to "configured"
    )) {
      println("$module.$function() = ${js.call(module, function)}")
    }
  }
}
