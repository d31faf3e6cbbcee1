/*
 * JAM element over a class that carries the Spring Data JDBC TABLE annotation; META links that
 * annotation to this wrapper.
 */
package com.intellij.spring.data.jdbc.jam

import com.intellij.jam.JamElement
import com.intellij.jam.reflect.JamClassMeta
import com.intellij.psi.PsiClass
import com.intellij.spring.data.jdbc.SpringDataJdbcConstants

class SpringDataJdbcTable(override val psiElement: PsiClass) : JamElement {
  companion object {
    @JvmField
    val META = JamClassMeta(SpringDataJdbcConstants.TABLE, ::SpringDataJdbcTable)
  }
}
