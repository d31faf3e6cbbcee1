// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.core.model.datastore

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType

/** A relational data source, known by its JDBC URL. */
class RdbmsDataStore(val id: String) {
  val dbProperties = DbProperties(URL_TYPES[id.removePrefix("jdbc:").substringBefore(':')])
}

class DbProperties(val type: DbType?)

private val URL_TYPES = mapOf("postgresql" to DbType.POSTGRES, "mysql" to DbType.MYSQL, "mariadb" to DbType.MARIADB, "oracle" to DbType.ORACLE,
                              "sqlserver" to DbType.MSSQL, "h2" to DbType.H2, "hsqldb" to DbType.HSQLDB)
