/*
 * Reads the data source id stored in a unit's ORM settings for the project; the result is null
 * when the settings hold none.
 */
package com.intellij.spring.data.utils

import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.jpa.jpb.model.orm.model.OrmUnitSettingsStore

object SpringDataOrmUtil {
  /** The data source the user linked to the unit in its settings. */
  fun getAssociatedDataSourceIds(unit: OrmUnit): String? = OrmUnitSettingsStore.getInstance(unit.module.project)[unit].dataSourceId
}
