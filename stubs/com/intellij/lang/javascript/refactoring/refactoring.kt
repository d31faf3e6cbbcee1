// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript.refactoring

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.psi.PsiElement

/** Public members are seen from anywhere, others only from inside their class. */
object JSVisibilityUtil {
  class Options

  @JvmStatic
  fun isAccessibleImpl(subject: PsiElement, accessType: AccessType, subjectClass: JSClass?, from: PsiElement, options: Options) =
    accessType == AccessType.PUBLIC || isInside(from, subjectClass)

  @JvmStatic
  fun isAccessibleImpl(subject: PsiElement, namespace: String, subjectClass: JSClass?, from: PsiElement, options: Options) =
    namespace == "public" || isInside(from, subjectClass)

  private fun isInside(from: PsiElement, subjectClass: JSClass?) = subjectClass == null || generateSequence(from) { it.parent }.any { it == subjectClass }
}
