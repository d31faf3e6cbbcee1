/*
 * ORM unit of a module under the Spring Data JDBC framework. Its settings are looked up per unit
 * in the project's settings store and may be absent.
 */
package com.intellij.spring.data.jdbc.orm.model

import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.jpa.jpb.model.orm.model.OrmUnitSettings
import com.intellij.jpa.jpb.model.orm.model.OrmUnitSettingsStore
import com.intellij.openapi.module.Module
import com.intellij.spring.data.jdbc.orm.SpringDataJdbcOrmFramework

class SpringDataJdbcOrmUnit(module: Module) : OrmUnit(module, SpringDataJdbcOrmFramework) {
  fun getUnitSettings(): OrmUnitSettings? = OrmUnitSettingsStore.getInstance(module.project)[this]
}
