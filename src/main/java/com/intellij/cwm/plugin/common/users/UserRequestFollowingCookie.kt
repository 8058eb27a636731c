/*
 * A per-thread flag that is true only while a using block runs; the finally restores the outer
 * value, even after a throw or when calls are nested.
 */
package com.intellij.cwm.plugin.common.users

// Marks the requests that this client fires itself
object UserRequestFollowingCookie {
  private val local = ThreadLocal.withInitial { false }

  fun isLocalChange(): Boolean = local.get()

  fun using(action: () -> Unit) {
    val outer = local.get()
    local.set(true)
    try {
      action()
    }
    finally {
      local.set(outer)
    }
  }
}
