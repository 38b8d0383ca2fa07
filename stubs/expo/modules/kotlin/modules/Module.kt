// Stand-in for Expo modules core's Module and its ModuleDefinition builder, written from this project's
// callers: a module declares its Name, Events, functions and OnDestroy; the AppContext host calls them.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CompletableFuture

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal val moduleDefinition by lazy { definition() }

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(this, name, body)
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  internal var name = ""
  internal val functions = HashMap<String, suspend (List<Any?>) -> Any?>()
  internal val onDestroy = ArrayList<() -> Unit>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  /** The events that JavaScript may listen to; the host hands on whatever the module sends. */
  fun Events(vararg names: String) {}

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  /** The call waits until the module settles the promise. */
  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = {
      val outcome = CompletableFuture<Any?>()
      body(object : Promise {
        override fun resolve(value: Any?) {
          outcome.complete(value)
        }

        override fun reject(exception: CodedException) {
          outcome.completeExceptionally(exception)
        }
      })
      outcome.join()
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2> Coroutine(name: String, body: suspend (P0, P1, P2) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }
}
