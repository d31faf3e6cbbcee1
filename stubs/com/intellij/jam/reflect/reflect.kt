// Stand-in for the host editor: only what this project calls.
package com.intellij.jam.reflect

import com.intellij.jam.JamElement
import com.intellij.psi.PsiClass

/** The JAM element of classes annotated with [annotationFqn]. */
class JamClassMeta<T : JamElement>(private val annotationFqn: String, private val create: (PsiClass) -> T) {
  fun getJamElement(psiClass: PsiClass): T? = if (psiClass.hasAnnotation(annotationFqn)) create(psiClass) else null
}
