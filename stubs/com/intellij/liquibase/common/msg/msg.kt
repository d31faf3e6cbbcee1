// Stand-in for the migration-diff plug-in: only what this project calls.
package com.intellij.liquibase.common.msg

object LiquibaseResourceBundle {
  @JvmStatic
  fun message(key: String): String = mapOf("init.ddl" to "Init DDL")[key] ?: key
}
