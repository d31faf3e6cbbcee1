package com.intellij.scientific.tables.settings.ui

import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SettingsReferencesTest {
  @Test
  fun `references write and read the table settings`() {
    val settings = DSTablesSettingsState.getInstance()
    val compact = ShowCompactStatisticsPropertyReference(settings)
    val mode = StatisticsPanelsDefaultModeReference(settings)
    compact.set(false)
    mode.set(StatisticsPanelMode.DETAILED)
    assertEquals(false to StatisticsPanelMode.DETAILED, settings.showCompactStatisticsPanelsForSmallTables to settings.statisticsPanelsDefaultMode)
    compact.set(true)
    assertEquals(true to StatisticsPanelMode.DETAILED, compact.get() to mode.get())
  }
}
