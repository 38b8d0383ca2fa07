// Stand-in for Expo modules core's AppContext and module registry, written from this project's callers. It
// registers modules by Name and plays the bridge to JavaScript, which runs nowhere here: the README's start
// example and the tests call a function by module and function name and listen to the events modules send.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CompletionException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

class AppContext(val reactContext: Context?) {
  private val modules = LinkedHashMap<String, Module>()
  private val listeners = CopyOnWriteArrayList<(String, String, Map<String, Any?>?) -> Unit>()

  /** What requireNativeModule(name) finds. */
  val moduleNames: Set<String>
    get() = modules.keys

  internal fun register(module: Module) {
    module.appContext = this
    modules[module.moduleDefinition.name] = module
  }

  /**
   * Calls a module's function as JavaScript would: gives a Function's value, the outcome of an
   * AsyncFunction's promise or a Coroutine's result, and throws the CodedException it is rejected with.
   */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val body = modules.getValue(module).moduleDefinition.functions.getValue(function)
    return try {
      runBlocking { body(args.asList()) }
    } catch (e: CompletionException) {
      throw e.cause ?: e
    }
  }

  /** Listens to every event that a module sends: (module name, event name, body). */
  fun addListener(listener: (String, String, Map<String, Any?>?) -> Unit) {
    listeners += listener
  }

  internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    listeners.forEach { it(module.moduleDefinition.name, event, body) }
  }

  internal fun destroy() {
    modules.values.forEach { module -> module.moduleDefinition.onDestroy.forEach { it() } }
  }
}
