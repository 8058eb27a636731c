/*
 * Reaches the kickUser signal through two nullable levels: the process-wide host's session, then
 * that session's model session, and both start null.
 */
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

class RdUnattendedHostSession {
  val kickUser = Signal<RdUserId>()
}

class RdUnattendedHostControlModel {
  val session = Property<RdUnattendedHostSession?>(null)
}

class UnattendedHostControlSession {
  val model = RdUnattendedHostControlModel()
}

class ThinClientUnattendedHostControlHost {
  val session = Property<UnattendedHostControlSession?>(null)

  companion object {
    // Created once with the class, so every caller of getInstance, every test included, shares the
    // same instance.
    private val instance = ThinClientUnattendedHostControlHost()

    fun getInstance() = instance
  }
}
