/*
 * Switches a table output between its table and chart pages. setSelected swaps the table's centre
 * component. For the chart page, it loads all of the table's data in the project's coroutine scope
 * while a loading panel stands in. The running chart load is stored on the table so that a later
 * switch cancels it, and the progress bar appears only if loading outlasts a short delay.
 */
package com.intellij.scientific.tables.charts.panel.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.actions.DSShowBaseAction
import com.intellij.ui.charts.LineChartComponent
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The pages a table output can show in its centre.
 */
enum class ViewPageType { TABLE, CHART }

class DSShowChartAction : DSShowBaseAction(), ActionRemoteBehaviorSpecification.Frontend {
  /**
   * The toggle is selected while the chart page is shown.
   */
  override fun isSelected(e: AnActionEvent): Boolean = isSelected(e, ViewPageType.CHART)

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    setSelected(e, state, ViewPageType.CHART)
  }

  companion object {
    /**
     * Rows fetched per read request.
     */
    private const val CHUNK_SIZE = 100
    /**
     * How long loading may run before the progress bar shows.
     */
    private const val PROGRESS_SHOW_DELAY_MS = 300L

    /**
     * No table in the context gives false.
     */
    fun isSelected(e: AnActionEvent, page: ViewPageType): Boolean = e.getData(DS_TABLE_DATA_KEY)?.selectedPage == page

    /**
     * Selecting a page shows it; deselecting does nothing. The chart page first shows a loading panel, whose progress
     * bar appears when the data takes a while, and replaces it with the chart once all the data is loaded.
     */
    fun setSelected(e: AnActionEvent, state: Boolean, page: ViewPageType) {
      val table = e.getData(DS_TABLE_DATA_KEY) ?: return
      // Deselecting, or selecting the page already shown, changes nothing, so a repeated click
      // never rebuilds the page.
      if (!state || table.selectedPage == page) return
      table.selectedPage = page
      // A chart still loading from an earlier switch is cancelled before its panel goes.
      table.chartLoading?.cancel()
      (table.layout as BorderLayout).getLayoutComponent(BorderLayout.CENTER)?.let(table::remove)
      if (page == ViewPageType.TABLE) {
        table.showTablePage()
      }
      else {
        // The bar starts hidden, so fast loads never flash it.
        val progressBar = JProgressBar(0, 100).apply { isVisible = false }
        val loadingPanel = LoadingPanel(table, BorderLayout()).apply { add(progressBar, BorderLayout.NORTH) }
        table.add(loadingPanel, BorderLayout.CENTER)
        // While the loading panel is shown, the toolbars' actions target it.
        table.leftToolbar.setTargetComponent(loadingPanel)
        table.rightToolbar.setTargetComponent(loadingPanel)
        // Shows the bar on the UI thread after the delay. The job is handed to loadChartPanel
        // along with the panel.
        val loadingShowFuture = table.project.coroutineScope.launch(Dispatchers.EDT) {
          delay(PROGRESS_SHOW_DELAY_MS)
          progressBar.isVisible = true
        }
        // Stored on the table so the next switch can cancel it. The layout is refreshed on the UI
        // thread once loading returns.
        table.chartLoading = table.project.coroutineScope.launch {
          loadChartPanel(table.tableDataRetrieverFromDataSource, progressBar, table, table.leftToolbar, table.rightToolbar, table,
                         loadingPanel, loadingShowFuture)
          withContext(Dispatchers.EDT) {
            table.revalidate()
            table.repaint()
          }
        }
      }
      // Refreshes the layout at once for the component just removed or added.
      table.revalidate()
      table.repaint()
    }

    /** All the table's data by column name, read chunk by chunk; the indicator follows the share of rows read. */
    fun getDataFrame(tableDataRetriever: DSTableDataRetrieverFromDataSource, indicator: ProgressIndicatorBase): Map<String, List<Any>> {
      // One list per column, filled in column order.
      val data = MutableList(tableDataRetriever.nColumns) { mutableListOf<Any>() }
      val rows = tableDataRetriever.nRows
      // Chunks start at 0, 100, 200 and so on, and the last one may be short, so 250 rows take
      // three chunks. With zero rows the loop never runs, so the division below never sees zero.
      for (start in 0 until rows step CHUNK_SIZE) {
        appendDataChunk(tableDataRetriever, data, tableDataRetriever.getDataChunk(start, CHUNK_SIZE), false)
        // The fraction is the share of rows read, capped at the row count, so for 250 rows it goes
        // 0.4, 0.8, 1.0.
        indicator.setFraction(minOf(start + CHUNK_SIZE, rows).toDouble() / rows)
      }
      // If a column name repeats, only the last such column's data is kept.
      return tableDataRetriever.columnNames.zip(data).toMap()
    }

    /**
     * Builds a line chart from the data by column name.
     */
    fun createChartPanelAndGetComponent(table: DSTable, dataFrame: Map<String, List<Any>>): JComponent = LineChartComponent(dataFrame)
  }
}
