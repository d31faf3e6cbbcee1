/*
 * Builds a table output panel: a DataGrid fed by a DSDataHookUp over the given retriever, two
 * action toolbars along the top, and the grid in the center. Construction runs in a fixed order.
 * It registers the grid for disposal with the project and installs DSGridHelper. It records static
 * data only when a name is given. It then asks the loader for the first page before laying out the
 * panel. Actions reach the panel and its grid through uiDataSnapshot, under DS_TABLE_DATA_KEY and
 * DATA_GRID_KEY.
 */
package com.intellij.scientific.tables.panel

import com.intellij.database.DatabaseDataKeys
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridHelper
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.run.ui.DataGridRequestPlace
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.scientific.tables.DSDataHookUp
import com.intellij.scientific.tables.DSStaticTableData
import com.intellij.scientific.tables.DSTableDataManager
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.charts.panel.actions.ViewPageType
import java.awt.BorderLayout
import javax.swing.JPanel
import kotlinx.coroutines.Job

/**
 * Key under which uiDataSnapshot publishes the panel itself, so actions can find it in their data
 * context.
 */
val DS_TABLE_DATA_KEY: DataKey<DSTable> = DataKey.create("DS_TABLE_DATA_KEY")

/** True where the output is shown in a Jupyter console. */
val JUPYTER_CONSOLE_CONTEXT_KEY: DataKey<Boolean> = DataKey.create("JUPYTER_CONSOLE_CONTEXT_KEY")

/**
 * A table output: the toolbars of the `DSTableToolbar` and `DSTableChartToolbar` action groups over its page, the
 * grid (table page) or the chart page. An output shown with a [name] records it as its static data.
 */
class DSTable(
  val project: Project,
  val tableDataRetrieverFromDataSource: DSTableDataRetrieverFromDataSource,
  name: String? = null,
  private val usePowerfulTable: Boolean = false,
) : JPanel(BorderLayout()), UiDataProvider {
  val grid = DataGrid(project, DSDataHookUp(tableDataRetrieverFromDataSource))
  // The grid serves as the panel's disposable, and it goes away with the project because init
  // registers it there.
  val disposable: Disposable get() = grid
  val leftToolbar = ActionManager.getInstance().createActionToolbar("DSTableToolbar", group("DSTableToolbar"), true)
  val rightToolbar = ActionManager.getInstance().createActionToolbar("DSTableChartToolbar", group("DSTableChartToolbar"), true)
  var selectedPage = ViewPageType.TABLE
  internal var chartLoading: Job? = null

  init {
    Disposer.register(project, grid)
    GridHelper.set(grid, DSGridHelper())
    // Only a named output writes an entry, keyed by the retriever's dataId.
    name?.let { DSTableDataManager.getInstance(project).staticTableData[tableDataRetrieverFromDataSource.dataId] = DSStaticTableData(it) }
    // The first page is requested before the grid is added to the panel.
    grid.dataHookup.loader.loadFirstPage(GridRequestSource(DataGridRequestPlace(grid)))
    add(JPanel(BorderLayout()).apply {
      add(leftToolbar.component, BorderLayout.WEST)
      add(rightToolbar.component, BorderLayout.EAST)
    }, BorderLayout.NORTH)
    showTablePage()
  }

  // Puts the grid in the center and makes it the target of both toolbars, so their actions update
  // against the grid. The chart toolbar stays hidden on this page.
  internal fun showTablePage() {
    add(grid, BorderLayout.CENTER)
    leftToolbar.setTargetComponent(grid)
    rightToolbar.setTargetComponent(grid)
    rightToolbar.component.isVisible = false
  }

  fun willUsePowerfulTable(): Boolean = usePowerfulTable

  override fun uiDataSnapshot(sink: DataSink) {
    sink[DS_TABLE_DATA_KEY] = this
    sink[DatabaseDataKeys.DATA_GRID_KEY] = grid
  }

  // An id that isn't registered as an ActionGroup falls back to an empty DefaultActionGroup, so
  // the toolbar is still built but shows no actions.
  private fun group(id: String) = ActionManager.getInstance().getAction(id) as? ActionGroup ?: DefaultActionGroup()
}
