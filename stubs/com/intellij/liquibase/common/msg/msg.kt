// Stand-in for the migration-diff plug-in: only what this project calls.
package com.intellij.liquibase.common.msg

object LiquibaseResourceBundle {
  private val messages = mapOf("init.ddl" to "Init DDL", "diff.scope" to "Scope:", "persistence.unit" to "Persistence unit:",
                               "source.db" to "Source DB:", "source.db.type" to "DB type:", "source.model" to "Model")

  @JvmStatic
  fun message(key: String): String = messages[key] ?: key
}
