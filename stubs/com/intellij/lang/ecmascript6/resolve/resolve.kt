// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.ecmascript6.resolve

import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.psi.PsiElement

object ES6PsiUtil {
  @JvmStatic
  fun isEmbeddedBlock(element: PsiElement) = element is JSEmbeddedContent

  /** The nearest embedded block at [element] or around it, going out through contexts. */
  @JvmStatic
  fun getNonStrictExportScope(element: PsiElement?): JSElement? =
    generateSequence(element) { it.context }.firstOrNull(::isEmbeddedBlock) as JSElement?
}
