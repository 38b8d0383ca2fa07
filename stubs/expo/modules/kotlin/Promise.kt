// Stand-in for Expo modules core's Promise, written from this project's callers: how an AsyncFunction settles
// the JavaScript promise.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}
