/*
 * Checks that the compact-statistics and default-mode references, each built over
 * DSTablesSettingsState.getInstance(), write what is set into the settings and read it back, here
 * false and DETAILED, compared as one pair.
 */
package com.intellij.scientific.tables.settings.ui

import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SettingsReferencesTest {
  @Test
  fun `references write and read the table settings`() {
    val compact = ShowCompactStatisticsPropertyReference(DSTablesSettingsState.getInstance())
    val mode = StatisticsPanelsDefaultModeReference(DSTablesSettingsState.getInstance())
    compact.set(false)
    mode.set(StatisticsPanelMode.DETAILED)
    assertEquals(false to StatisticsPanelMode.DETAILED, compact.get() to mode.get())
  }
}
