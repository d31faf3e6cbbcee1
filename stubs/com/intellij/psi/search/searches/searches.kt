// Stand-in for the host editor: only what this project calls.
package com.intellij.psi.search.searches

import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope

object AnnotatedElementsSearch {
  /**
   * Gives a finished List, whereas the platform returns a Query.
   */
  @JvmStatic
  fun searchPsiClasses(annotationClass: PsiClass, scope: GlobalSearchScope): List<PsiClass> =
    AllClassesSearch.search(scope, annotationClass.project).filter { it.hasAnnotation(annotationClass.qualifiedName) }
}

object AllClassesSearch {
  @JvmStatic
  fun search(scope: GlobalSearchScope, project: Project): List<PsiClass> = JavaPsiFacade.getInstance(project).classes(scope)
}
