// Stand-in for the reactive library's signals, properties and viewable collections.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class Signal<T> {
  private val handlers = ArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.toList().forEach { it(value) }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }
}

class Property<T>(value: T) {
  private val change = Signal<T>()

  var value: T = value
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }

  fun set(newValue: T) {
    value = newValue
  }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handler(value)
    change.advise(lifetime, handler)
  }
}

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

class ViewableMap<K : Any, V : Any> {
  private val map = LinkedHashMap<K, V>()
  private val change = Signal<Pair<K, V?>>()

  operator fun get(key: K): V? = map[key]

  operator fun set(key: K, value: V) {
    map[key] = value
    change.fire(key to value)
  }

  /**
   * Returns nothing, unlike the library's map, whose remove gives the removed value.
   */
  fun remove(key: K) {
    if (map.remove(key) != null) change.fire(key to null)
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val itemLifetimes = HashMap<K, Lifetime>()
    fun put(key: K, value: V?) {
      itemLifetimes.remove(key)?.terminate()
      if (value != null) handler(lifetime.createNested().also { itemLifetimes[key] = it }, key, value)
    }
    map.toList().forEach { (key, value) -> put(key, value) }
    change.advise(lifetime) { (key, value) -> put(key, value) }
  }
}

class ViewableList<T : Any> : Iterable<T> {
  private val list = ArrayList<T>()
  private val change = Signal<Pair<Int, T?>>()

  override fun iterator() = list.toList().iterator()

  /**
   * Appends only at the end, while the library's list can also insert at an index.
   */
  fun add(item: T) {
    list += item
    change.fire(list.lastIndex to item)
  }

  /**
   * Returns nothing, unlike the library's list, which reports whether it removed anything.
   */
  fun remove(item: T) {
    val index = list.indexOf(item)
    if (index < 0) return
    list.removeAt(index)
    change.fire(index to null)
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    val itemLifetimes = ArrayList<Lifetime>()
    fun put(index: Int, item: T?) {
      if (item == null) itemLifetimes.removeAt(index).terminate()
      else handler(lifetime.createNested().also { itemLifetimes.add(index, it) }, index, item)
    }
    list.toList().forEachIndexed(::put)
    change.advise(lifetime) { (index, item) -> put(index, item) }
  }
}
