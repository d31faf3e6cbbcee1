// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPolyVariantReference

object JSPsiHelper

object JSStubBasedScopeHandler

object JSStubBasedPsiTreeUtil {
  /** The stub index isn't rebuilt here, so nothing is found locally. */
  @JvmStatic
  fun resolveReferenceLocally(reference: PsiPolyVariantReference, name: String): PsiElement? = null
}
