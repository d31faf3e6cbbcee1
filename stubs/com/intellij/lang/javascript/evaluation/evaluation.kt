// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript.evaluation

import com.intellij.psi.PsiElement

object JSTypeEvaluationLocationProvider {
  /** Runs [block]; the location only steers the type engine's caches, which aren't rebuilt here. */
  @JvmStatic
  fun <T> withTypeEvaluationLocation(element: PsiElement, block: () -> T): T = block()
}
