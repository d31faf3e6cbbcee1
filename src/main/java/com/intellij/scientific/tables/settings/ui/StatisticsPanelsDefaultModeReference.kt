/*
 * Exposes the default statistics panel mode setting as a bound, zero-argument mutable property
 * reference; the getter descriptor passed to the superclass names StatisticsPanelMode as the
 * return type, while get and set read and write the field on the fixed receiver.
 */
package com.intellij.scientific.tables.settings.ui

import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to DSTablesSettingsState.statisticsPanelsDefaultMode
internal class StatisticsPanelsDefaultModeReference(instance: Any?) : MutablePropertyReference0Impl(
  instance,
  DSTablesSettingsState::class.java,
  "statisticsPanelsDefaultMode",
  "getStatisticsPanelsDefaultMode()Lcom/intellij/database/run/ui/table/statisticsPanel/StatisticsPanelMode;",
  0
) {
  override fun get(): Any? = (receiver as DSTablesSettingsState).statisticsPanelsDefaultMode

  /**
   * The cast means null or any value that is not a StatisticsPanelMode throws here, leaving the
   * stored mode unchanged.
   */
  override fun set(value: Any?) {
    (receiver as DSTablesSettingsState).statisticsPanelsDefaultMode = value as StatisticsPanelMode
  }
}
