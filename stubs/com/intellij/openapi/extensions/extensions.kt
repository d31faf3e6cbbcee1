// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** An extension point: the list the host fills from the plug-in descriptors' registrations, found by name. */
class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = points[name].orEmpty().toList() as List<T>

  /** What a plug-in descriptor's registration does; the extension leaves the list when [parentDisposable] is disposed. */
  fun registerExtension(extension: T, parentDisposable: Disposable) {
    val point = points.getOrPut(name) { CopyOnWriteArrayList() }
    point.add(extension)
    Disposer.register(parentDisposable, object : Disposable {
      override fun dispose() {
        point.remove(extension)
      }
    })
  }

  companion object {
    private val points = ConcurrentHashMap<String, CopyOnWriteArrayList<Any>>()

    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
