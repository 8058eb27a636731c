// Stand-in for the IDE platform's client id: which client of the session this process is.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    /**
     * Reading this before it is assigned throws here, unlike the platform's ClientId.current,
     * which falls back to a default id.
     */
    lateinit var current: ClientId
  }
}
