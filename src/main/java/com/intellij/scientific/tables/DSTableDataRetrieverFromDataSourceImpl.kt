/*
 * Serves a table output's data from a CSV-backed data frame. It translates the table's filters
 * into data-frame filters and turns the frame's rows into columns.
 */
package com.intellij.scientific.tables

import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableRawData
import com.intellij.scientific.tables.api.filters.FilterExpression
import com.jetbrains.python.dataframe.CsvDataFrame
import com.jetbrains.python.dataframe.DataFrameFilter

class DSTableDataRetrieverFromDataSourceImpl(
  private val dataFrame: CsvDataFrame,
  override val dataId: String,
  override val tableType: DSTableDataType,
  override val isDynamicTable: Boolean,
) : DSTableDataRetrieverFromDataSource {
  /**
   * These are read from the data frame on each access, so they always follow it.
   */
  override val columnNames get() = dataFrame.columnNames
  override val columnTypes get() = dataFrame.columnTypes
  override val nRows get() = dataFrame.rowCount

  override fun getDataChunk(start: Int, count: Int, filters: List<FilterExpression.SingleExpression>?): DSTableRawData {
    // Null filters become an empty list. Each condition is passed by its enum constant name, such
    // as GREATER_OR_EQUAL, not by its displayed symbol.
    val rows = dataFrame.rows(start, count, filters.orEmpty().map { DataFrameFilter(it.columnName, it.condition.name, it.value) })
    // Column j holds the j-th value of every row, so rows (1,a) and (2,b) give [1,2] and [a,b].
    // This implementation never returns null.
    return DSTableRawData(List(nColumns) { column -> rows.map { it[column] } })
  }
}
