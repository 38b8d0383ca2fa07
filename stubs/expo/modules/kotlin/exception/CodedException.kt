// Stand-in for Expo modules core's CodedException, written from this project's callers: an error that reaches
// JavaScript with its code and message.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
