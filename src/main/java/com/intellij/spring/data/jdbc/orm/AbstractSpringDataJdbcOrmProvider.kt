/*
 * Providers implementing this interface report the Spring Data JDBC ORM framework by default.
 */
package com.intellij.spring.data.jdbc.orm

import com.intellij.jpa.jpb.model.orm.ep.OrmProvider
import com.intellij.jpa.jpb.model.orm.model.OrmFramework

interface AbstractSpringDataJdbcOrmProvider : OrmProvider {
  override val framework: OrmFramework get() = SpringDataJdbcOrmFramework
}
