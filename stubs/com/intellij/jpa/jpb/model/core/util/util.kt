// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.core.util

import com.intellij.psi.PsiClass

data class Fqn(val className: String, val packageName: String, val typeParameters: List<Fqn> = emptyList()) {
  val externalFullName: String get() = if (packageName.isEmpty()) className else "$packageName.$className"

  companion object {
    @JvmField
    val STRING = Fqn("String", "java.lang")

    @JvmStatic
    fun ofFullName(name: String) = Fqn(name.substringAfterLast('.'), name.substringBeforeLast('.', ""))

    @JvmStatic
    fun ofClass(psiClass: PsiClass): Fqn? = ofFullName(psiClass.qualifiedName)
  }
}
