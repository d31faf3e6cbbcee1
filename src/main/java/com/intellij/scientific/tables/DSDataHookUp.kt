/*
 * Connects a table output's data source to a data grid. The grid asks the loader for its first
 * page, and the loader reads that page through the retriever using the filters in the filtering
 * model, which shares this grid model.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUp
import com.intellij.database.datagrid.GridLoader
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.GridRow
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource

/**
 * Rows per page; only the first page is ever loaded.
 */
private const val PAGE_SIZE = 1000

/** Fills a table output's grid with the first page of the rows that pass the applied filters. */
class DSDataHookUp(private val retriever: DSTableDataRetrieverFromDataSource) : GridDataHookUp<GridRow, GridColumn> {
  override val dataModel = GridModel<GridRow, GridColumn>()
  val dsFilteringModel = DSFilteringModel(dataModel)

  override val loader = object : GridLoader {
    override fun loadFirstPage(source: GridRequestSource) {
      // Columns are added on the first load only, each name paired with the type at the same
      // index. Later loads reuse them.
      if (dataModel.columns.isEmpty()) dataModel.addColumns(retriever.columnNames.zip(retriever.columnTypes, ::GridColumn))
      // A null chunk or null columns give no rows.
      val cols = retriever.getDataChunk(0, PAGE_SIZE, dsFilteringModel.appliedFilters)?.cols.orEmpty()
      // Turns columns into rows. The first column's length is the row count, and row i takes the
      // i-th value of each column, so columns [1,2] and [a,b] give rows (1,a) and (2,b).
      dataModel.setRows(List(cols.firstOrNull()?.size ?: 0) { row -> GridRow(cols.map { it[row] }) })
    }
  }
}
