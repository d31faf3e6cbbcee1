// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript

import com.intellij.lang.Language
import com.intellij.psi.PsiElement

/** The dialect of an element, from its file's extension. */
object DialectDetector {
  private val dialects = mapOf("js" to "JavaScript", "ts" to "TypeScript", "as" to "ActionScript").mapValues { Language(it.value) }

  @JvmStatic
  fun languageOfElement(element: PsiElement): Language? = dialects[element.containingFile?.virtualFile?.extension]

  @JvmStatic
  fun isJavaScript(element: PsiElement) = languageOfElement(element)?.id == "JavaScript"

  @JvmStatic
  fun isTypeScript(element: PsiElement) = languageOfElement(element)?.id == "TypeScript"

  @JvmStatic
  fun isActionScript(element: PsiElement) = languageOfElement(element)?.id == "ActionScript"
}
