package com.intellij.scientific.tables.charts.panel.actions

import com.intellij.database.DatabaseDataKeys
import com.intellij.database.datagrid.DataGrid
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * Placeholder panel that still gives the table to data lookups, so context is kept while it is
 * shown.
 */
internal class LoadingPanel(private val table: DSTable, layout: BorderLayout) : JPanel(layout), UiDataProvider {
  override fun uiDataSnapshot(sink: DataSink) {
    sink[DS_TABLE_DATA_KEY] = table
    // Set to null when the table's disposable is not a DataGrid.
    sink[DatabaseDataKeys.DATA_GRID_KEY] = table.disposable as? DataGrid
  }
}
