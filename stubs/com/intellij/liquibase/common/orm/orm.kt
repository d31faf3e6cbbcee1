// Stand-in for the migration-diff plug-in: only what this project calls.
package com.intellij.liquibase.common.orm

import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.openapi.project.Project

/** Builds the diff model of a framework's entities; the plug-in carries one for JPA. */
class OrmDiffModelProvider private constructor(val framework: OrmFramework) {
  companion object {
    private val providers = listOf(OrmDiffModelProvider(JpaOrmFramework))

    @JvmStatic
    fun getSupportedFrameworks(project: Project): List<OrmFramework> = providers.map { it.framework }

    @JvmStatic
    fun findForFramework(framework: OrmFramework): OrmDiffModelProvider? = providers.find { it.framework == framework }
  }
}
