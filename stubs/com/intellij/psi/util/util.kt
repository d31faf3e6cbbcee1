// Stand-in for the host editor: only what this project calls.
package com.intellij.psi.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.psi.PsiElement

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>

  class Result<T>(val value: T) {
    companion object {
      @JvmStatic
      fun <T> create(value: T, vararg dependencies: PsiElement): Result<T> = Result(value)
    }
  }
}

/** Keeps a value on the element: a changed file is read into new elements, which compute it again. */
object CachedValuesManager {
  /**
   * One key serves every provider, so an element keeps a single value whatever is asked; the
   * platform keeps a separate value per provider.
   */
  private val KEY = Key.create<Any>("cached value")

  @Suppress("UNCHECKED_CAST")
  @JvmStatic
  fun <T, E> getCachedValue(element: E, provider: CachedValueProvider<T>): T where E : PsiElement, E : UserDataHolder =
    (element.getUserData(KEY) ?: provider.compute().value?.also { element.putUserData(KEY, it) }) as T
}

object ClassUtil {
  @JvmStatic
  fun extractClassName(fqName: String): String = fqName.substringAfterLast('.')

  @JvmStatic
  fun extractPackageName(fqName: String): String = fqName.substringBeforeLast('.', "")
}
