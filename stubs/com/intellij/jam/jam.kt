// Stand-in for the host editor: only what this project calls.
package com.intellij.jam

import com.intellij.jam.reflect.JamClassMeta
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.AllClassesSearch

interface JamElement {
  val psiElement: PsiElement
}

class JamService(private val project: Project) {
  /**
   * Ignores annotationFqn and scans all classes in scope; the platform's JamService searches only
   * classes annotated with it.
   */
  fun <T : JamElement> getJamClassElements(meta: JamClassMeta<T>, annotationFqn: String, scope: GlobalSearchScope): List<T> =
    AllClassesSearch.search(scope, project).mapNotNull { meta.getJamElement(it) }

  companion object {
    @JvmStatic
    fun getJamService(project: Project): JamService = project.getService(JamService::class.java)
  }
}
