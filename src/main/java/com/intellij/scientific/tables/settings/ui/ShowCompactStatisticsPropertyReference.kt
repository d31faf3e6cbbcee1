/*
 * Wraps one Boolean setting as a zero-argument mutable Kotlin property reference bound to the
 * receiver given at construction; the superclass gets its name and JVM getter signature, and get
 * and set access the field directly.
 */
package com.intellij.scientific.tables.settings.ui

import com.intellij.scientific.tables.settings.DSTablesSettingsState
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to DSTablesSettingsState.showCompactStatisticsPanelsForSmallTables
internal class ShowCompactStatisticsPropertyReference(instance: Any?) : MutablePropertyReference0Impl(
  instance,
  DSTablesSettingsState::class.java,
  "showCompactStatisticsPanelsForSmallTables",
  "getShowCompactStatisticsPanelsForSmallTables()Z",
  0
) {
  /**
   * Throws a cast exception unless that receiver is a DSTablesSettingsState.
   */
  override fun get(): Any? = (receiver as DSTablesSettingsState).showCompactStatisticsPanelsForSmallTables

  /**
   * Passing null or a non-Boolean throws before the setting changes.
   */
  override fun set(value: Any?) {
    (receiver as DSTablesSettingsState).showCompactStatisticsPanelsForSmallTables = value as Boolean
  }
}
