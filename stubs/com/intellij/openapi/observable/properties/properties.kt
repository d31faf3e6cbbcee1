// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList

interface ObservableMutableProperty<T> {
  fun get(): T

  fun set(value: T)

  fun afterChange(listener: (T) -> Unit)
}

/** A value whose listeners hear of each change; it can follow other properties. */
class GraphProperty<T> internal constructor(private var value: T) : ObservableMutableProperty<T> {
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value

  override fun set(value: T) {
    if (this.value == value) return
    this.value = value
    listeners.forEach { it(value) }
  }

  override fun afterChange(listener: (T) -> Unit) {
    listeners.add(listener)
  }

  /** Sets this to [update]'s result whenever [parent] changes. */
  fun dependsOn(parent: ObservableMutableProperty<*>, update: () -> T) = parent.afterChange { set(update()) }
}

class PropertyGraph {
  fun <T> property(initial: T): GraphProperty<T> = GraphProperty(initial)
}
