/*
 * Builds the chart page and swaps it into a panel in place of the loading panel. The data frame is
 * fetched first in the calling coroutine, with load progress mirrored into the progress bar. Only
 * after that do the Swing changes run, on the EDT.
 */
package com.intellij.scientific.tables.charts.panel.actions

import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.panel.DSTable
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/** Loads the table data and replaces the loading panel with the chart page component. */
internal suspend fun loadChartPanel(
  tableDataRetriever: DSTableDataRetrieverFromDataSource,
  progressBar: JProgressBar,
  table: DSTable,
  leftToolbar: ActionToolbar,
  rightToolbar: ActionToolbar,
  panel: JPanel,
  loadingPanel: LoadingPanel,
  loadingShowFuture: Job,
) {
  // Progress arrives as a fraction and is scaled to a whole percent, so 0.425 sets the bar to 42.
  val progressIndicator: ProgressIndicatorBase = object : ProgressIndicatorBase() {
    override fun setFraction(fraction: Double) {
      super.setFraction(fraction)
      progressBar.value = (fraction * 100).toInt()
    }
  }

  val dataFrame = DSShowChartAction.getDataFrame(tableDataRetriever, progressIndicator)

  // Creating the chart component and changing the toolbars and layout are Swing work, so they are
  // done on the EDT.
  withContext(Dispatchers.EDT) {
    val chartPageComponent = DSShowChartAction.createChartPanelAndGetComponent(table, dataFrame)
    leftToolbar.setTargetComponent(chartPageComponent)
    rightToolbar.setTargetComponent(chartPageComponent)
    rightToolbar.component.isVisible = true
    panel.add(chartPageComponent, BorderLayout.CENTER)
    panel.remove(loadingPanel)
    loadingShowFuture.cancel()
  }
}
