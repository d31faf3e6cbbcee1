// Stand-in for the host editor: only what this project calls.
package com.intellij.psi.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.psi.PsiElement

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>

  /** A value and the elements it depends on: it holds until one of their files changes on disk. */
  class Result<T>(val value: T, val dependencies: List<PsiElement>) {
    companion object {
      @JvmStatic
      fun <T> create(value: T, vararg dependencies: PsiElement): Result<T> = Result(value, dependencies.toList())
    }
  }
}

object CachedValuesManager {
  private val KEY = Key.create<Pair<CachedValueProvider.Result<*>, List<Long?>>>("cached value")

  @Suppress("UNCHECKED_CAST")
  @JvmStatic
  fun <T, E> getCachedValue(element: E, provider: CachedValueProvider<T>): T where E : PsiElement, E : UserDataHolder {
    element.getUserData(KEY)?.let { (result, stamps) -> if (stamps == stamps(result)) return result.value as T }
    val result = provider.compute()
    element.putUserData(KEY, result to stamps(result))
    return result.value
  }

  private fun stamps(result: CachedValueProvider.Result<*>) = result.dependencies.map { it.containingFile?.virtualFile?.timeStamp }
}

object ClassUtil {
  @JvmStatic
  fun extractClassName(fqName: String): String = fqName.substringAfterLast('.')

  @JvmStatic
  fun extractPackageName(fqName: String): String = fqName.substringBeforeLast('.', "")
}
