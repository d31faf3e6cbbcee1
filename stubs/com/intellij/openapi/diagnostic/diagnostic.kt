// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.diagnostic

/** Warnings and errors go to standard error; debug and info stay quiet. */
class Logger(private val category: String) {
  fun debug(message: String?) {}
  fun info(message: String?) {}
  fun warn(message: String?, t: Throwable? = null) = print("WARN", message, t)
  fun warn(t: Throwable) = print("WARN", t.message, t)
  /**
   * Only prints here; in the platform an error is also reported as an IDE error.
   */
  fun error(message: String?, t: Throwable? = null) = print("ERROR", message, t)

  private fun print(level: String, message: String?, t: Throwable?) {
    System.err.println("[$level] $category: $message" + (t?.let { " ($it)" } ?: ""))
  }

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)

    @JvmStatic
    fun getInstance(aClass: Class<*>): Logger = Logger(aClass.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)
