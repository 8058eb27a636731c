// Stand-in for the reactive library's Lifetime: ends once, running its termination actions in reverse order.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  private var alive = true

  fun onTermination(action: () -> Unit) {
    if (alive) actions += action else action()
  }

  fun createNested() = Lifetime().also { onTermination(it::terminate) }

  fun terminate() {
    if (!alive) return
    alive = false
    actions.asReversed().forEach { it() }
    actions.clear()
  }
}
