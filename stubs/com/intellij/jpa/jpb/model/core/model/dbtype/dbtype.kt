// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.core.model.dbtype

enum class DbType {
  POSTGRES, MYSQL, MARIADB, ORACLE, MSSQL, H2, HSQLDB;

  companion object {
    @JvmField
    val RELATIONAL_DB_TYPES: Set<DbType> = entries.toSet()

    /** The type whose dialect [type] shares. */
    @JvmStatic
    fun getMainType(type: DbType?): DbType? = if (type == MARIADB) MYSQL else type
  }
}
