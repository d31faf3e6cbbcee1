/*
 * Declares how a table output reads its data: its shape and column types up front, then chunks of
 * rows on demand, optionally filtered.
 */
package com.intellij.scientific.tables.api

import com.intellij.scientific.tables.api.filters.FilterExpression

/**
 * The kinds of source a table's data can come from.
 */
enum class DSTableDataType { PYTHON, KOTLIN_DATAFRAME, EXTERNAL }

/** A chunk of a table's data, column by column. */
class DSTableRawData(val cols: List<List<Any?>>?)

/** Reads a table output's data from the data source that holds it (a kernel's data frame). */
interface DSTableDataRetrieverFromDataSource {
  val tableType: DSTableDataType
  val isDynamicTable: Boolean
  val dataId: String
  val columnNames: List<String>
  /** Column types as the data source names them. */
  val columnTypes: List<String>
  /**
   * Derived from the names, so implementations keep the types the same length as the names.
   */
  val nColumns: Int get() = columnNames.size
  val nRows: Int

  /** The rows from [start], at most [count], of those that pass all [filters]. */
  fun getDataChunk(start: Int, count: Int, filters: List<FilterExpression.SingleExpression>? = null): DSTableRawData?
}
