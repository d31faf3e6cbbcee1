// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    // Accepts a parent that is already disposed, and its child is then never disposed through it;
    // the platform's Disposer throws for such a parent.
    synchronized(this) { children.getOrPut(parent) { mutableListOf() }.add(child) }
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    kids.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }

  @JvmStatic
  fun newDisposable(debugName: String = "newDisposable"): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }
}

class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key(name)
  }
}

data class Version(val major: Int, val minor: Int, val bugfix: Int) {
  override fun toString() = "$major.$minor.$bugfix"

  companion object {
    /** Up to three dot-separated numbers, missing ones 0; null when any is not a number. */
    @JvmStatic
    fun parseVersion(versionString: String): Version? {
      val numbers = versionString.split('.').take(3).map { it.toIntOrNull() ?: return null }
      return Version(numbers[0], numbers.getOrElse(1) { 0 }, numbers.getOrElse(2) { 0 })
    }
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}
