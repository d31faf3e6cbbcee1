// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.liquibase.ns

/** Spring's default naming: camelCase names become lower snake_case. */
object CamelCaseToUnderscoresNamingStrategy {
  fun toPhysicalName(logicalName: String): String = logicalName.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()

  fun compareLogicalWithPhysicalColumnNames(logicalName: String, physicalName: String?): Boolean =
    physicalName != null && toPhysicalName(logicalName).equals(physicalName, ignoreCase = true)
}
