/*
 * Connects the filter popup of a grid backed by a DSDataHookUp to that hookup's filtering model.
 * The view's apply, delete, cancel and add buttons are wired to this controller, which copies
 * filters between the view and the model and then reloads the first page through the hookup's
 * loader. Columns added to the grid's data model are passed on to the view, so new columns can be
 * filtered. The controller is stored on the grid under DS_TABLES_FILTER_CONTROLLER and is disposed
 * with the grid, and the view is disposed with it.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.ModelIndexSet
import com.intellij.database.run.ui.DataAccessType
import com.intellij.database.run.ui.DataGridRequestPlace
import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.scientific.tables.DSDataHookUp
import com.intellij.scientific.tables.DSFilteringModel
import com.intellij.scientific.tables.api.filters.FilterExpression

internal class DSFilterController(private val grid: DataGrid) : Disposable.Default {
  /**
   * The grid must use a DSDataHookUp, because any other hookup makes this cast throw during
   * construction.
   */
  private val dataHookup: DSDataHookUp = grid.dataHookup as DSDataHookUp
  private val filteringModel: DSFilteringModel = dataHookup.dsFilteringModel
  private val filteringView: DSFilterView = DSFilterView(grid, filteringModel.columns, filteringModel.comparisonTypes)

  init {
    filteringView.addOnApplyAction { applyAction() }
    filteringView.addOnDeleteAction { deleteAction() }
    filteringView.addOnCancelAction { filteringView.closePopUp() }
    filteringView.addOnAddFilterAction { filteringView.addNewFilter() }

    grid.putUserData(DS_TABLES_FILTER_CONTROLLER, this)
    grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).addListener(object : GridModel.Listener<GridRow, GridColumn> {
      override fun columnsAdded(columnsIndexSet: ModelIndexSet<GridColumn>?) {
        // Null or empty notifications are ignored, so the view is never asked to add zero columns.
        if (columnsIndexSet == null || columnsIndexSet.size() == 0) return
        filteringView.columnsAddedToTable(filteringModel.getColumns(columnsIndexSet))
      }

      override fun columnsRemoved(columns: ModelIndexSet<GridColumn>?) {}

      override fun rowsAdded(rows: ModelIndexSet<GridRow>?) {}

      override fun rowsRemoved(rows: ModelIndexSet<GridRow>?) {}

      override fun cellsUpdated(rows: ModelIndexSet<GridRow>?, columns: ModelIndexSet<GridColumn>?,
                                place: GridRequestSource.RequestPlace?) {}
    }, grid)
    // Disposal runs from the grid to this controller to the view. The listener above is also tied
    // to the grid.
    Disposer.register(grid, this)
    Disposer.register(this, filteringView)
  }

  /**
   * The model takes the view's filters before the first page is reloaded, and the popup closes
   * only after that.
   */
  private fun applyAction() {
    val filters = filteringView.filters
    filteringModel.setFilters(filters)
    updateTable()
    filteringView.closePopUp()
  }

  /**
   * Both the view and the model are cleared, so the next popup opens with no filters.
   */
  private fun deleteAction() {
    filteringView.clearFilters()
    filteringModel.clearFilters()
    updateTable()
    filteringView.closePopUp()
  }

  /**
   * Only a null appliedFilters in the model counts as having no filters.
   */
  fun isFiltersApplied(): Boolean {
    return filteringModel.appliedFilters != null
  }

  /**
   * Creates a popup for the filters, or returns null if one is already open.
   */
  fun createFiltersPopup(): JBPopup? {
    if (filteringView.isPopupOpened) return null
    val appliedFilters = filteringModel.appliedFilters
    return filteringView.createPopUp(appliedFilters)
  }

  fun getContentPreferredWidth(): Int {
    return filteringView.contentPreferredWidth
  }

  /**
   * Reloading restarts paging from the first page, with the grid as the request place.
   */
  private fun updateTable() {
    dataHookup.loader.loadFirstPage(GridRequestSource(DataGridRequestPlace(grid)))
  }

  companion object {
    @JvmField
    internal val DS_TABLES_FILTER_CONTROLLER: Key<DSFilterController> =
      Key("DS_TABLES_FILTER_CONTROLLER")
  }
}
