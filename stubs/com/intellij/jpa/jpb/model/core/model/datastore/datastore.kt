// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.core.model.datastore

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType

/** A relational data source, known by its JDBC URL. */
class RdbmsDataStore(val id: String) {
  val dbProperties = DbProperties(DbType.entries.find { id.startsWith("jdbc:${it.name.lowercase()}") })
}

class DbProperties(val type: DbType?)
