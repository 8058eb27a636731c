// Stand-in for the IDE platform's logger: debug lines go to standard error when -Dlog.debug=true.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  val isDebugEnabled: Boolean get() = java.lang.Boolean.getBoolean("log.debug")

  /**
   * Prints even when isDebugEnabled is false, unlike the platform logger, which drops debug
   * messages while debug is off.
   */
  fun debug(message: String) = System.err.println("DEBUG $name: $message")

  companion object {
    fun getInstance(cls: Class<*>) = Logger(cls.name)
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
