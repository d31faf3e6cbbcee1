// Stand-in for the migration-diff plug-in: only what this project calls.
package com.intellij.liquibase.common.orm

import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.openapi.project.Project

/** Builds a framework's diff model; the plug-in carries JPA's only. */
object OrmDiffModelProvider {
  @JvmStatic
  fun getSupportedFrameworks(project: Project): List<OrmFramework> = listOf(JpaOrmFramework)

  @JvmStatic
  fun findForFramework(framework: OrmFramework): OrmDiffModelProvider? = takeIf { framework == JpaOrmFramework }
}
