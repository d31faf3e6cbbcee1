package com.intellij.spring.data.jdbc

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.AllClassesSearch

/** The domain type (first type argument) of each project interface extending a Spring Data repository. */
fun getSpringDataJbcRepositoriesDomainClassFqns(project: Project): Set<String> =
  AllClassesSearch.search(GlobalSearchScope.projectScope(project), project)
    .filter { it.isInterface }
    .flatMap { it.superTypes }
    .filter { type -> type.canonicalText.substringBefore('<').let { it.startsWith("org.springframework.data.") && it.endsWith("Repository") } }
    .mapNotNull { it.parameters.firstOrNull()?.canonicalText }
    .toSet()
