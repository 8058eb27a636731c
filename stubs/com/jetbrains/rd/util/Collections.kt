// Stand-in for the reactive library's addUnique: adds an item for a lifetime unless it is present.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableList

fun <T : Any> ViewableList<T>.addUnique(lifetime: Lifetime, item: T) {
  if (item in this) return
  add(item)
  lifetime.onTermination { remove(item) }
}
