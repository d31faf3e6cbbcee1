// Stand-in for the host editor: only what this project calls.
package com.intellij.lang

import com.intellij.openapi.extensions.ExtensionPointName

open class Language(val id: String, val baseLanguage: Language? = null) {
  /** True for this language and for every dialect built on it. */
  fun isKindOf(another: Language): Boolean = this == another || baseLanguage?.isKindOf(another) == true

  override fun toString() = id
}

/** Extensions registered per language under the extension point [name]. */
class LanguageExtension<T : Any>(name: String) {
  private val point = ExtensionPointName<LanguageExtensionPoint<T>>(name)

  /**
   * Only an exact ID matches; the platform also tries the language's base languages.
   */
  fun forLanguage(language: Language): T? = point.extensionList.firstOrNull { it.language == language.id }?.instance
}

/** One registration: [instance] serves the language whose ID is [language]. */
class LanguageExtensionPoint<T : Any>(val language: String, val instance: T)
