// Stand-in for the database plug-in: only what this project calls.
package com.intellij.database.run.ui.table.statisticsPanel

enum class StatisticsPanelMode { OFF, COMPACT, DETAILED }
