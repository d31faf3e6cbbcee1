/*
 * Application-level service holding the defaults for statistics panels of table outputs, fetched
 * through getInstance.
 */
package com.intellij.scientific.tables.settings

import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Application settings of table outputs. */
@Service(Service.Level.APP)
class DSTablesSettingsState {
  var showCompactStatisticsPanelsForSmallTables = true
  /**
   * Statistics panels start off unless this is changed.
   */
  var statisticsPanelsDefaultMode = StatisticsPanelMode.OFF

  companion object {
    fun getInstance(): DSTablesSettingsState = service()
  }
}
