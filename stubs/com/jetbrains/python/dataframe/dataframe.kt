// Stand-in for the Python plug-in's kernel data frame: only what this project calls.
package com.jetbrains.python.dataframe

import java.io.File

/** A condition the kernel applies to a column: [comparison] names the test, [value] its operand as typed. */
class DataFrameFilter(val column: String, val comparison: String, val value: String)

/**
 * A kernel's data frame, read from a CSV file (comma-separated, no quoting): the header names the columns; a column
 * whose cells all read as whole numbers is `int64`, as numbers `float64`, else `object`.
 * Empty cells are None, `nan` in a float column is NaN.
 */
class CsvDataFrame(file: File) {
  val columnNames: List<String>
  val columnTypes: List<String>
  private val rows: List<List<Any?>>

  init {
    val lines = file.readLines().filter { it.isNotBlank() }
    columnNames = lines.first().split(',').map { it.trim() }
    val cells = lines.drop(1).map { line -> line.split(',').map { it.trim().ifEmpty { null } }.let { it + List(columnNames.size - it.size) { null } } }
    columnTypes = columnNames.indices.map { c ->
      val present = cells.mapNotNull { it[c] }
      when {
        present.all { it.toLongOrNull() != null } -> "int64"
        present.all { number(it) != null } -> "float64"
        else -> "object"
      }
    }
    rows = cells.map { row ->
      row.mapIndexed { c, cell ->
        when (columnTypes[c]) {
          "int64" -> cell?.toLong()
          "float64" -> cell?.let(::number)
          else -> cell
        }
      }
    }
  }

  private fun number(cell: String) = if (cell.equals("nan", ignoreCase = true)) Double.NaN else cell.toDoubleOrNull()

  /** The rows that pass every filter, from [start], at most [count]. */
  fun rows(start: Int, count: Int, filters: List<DataFrameFilter> = emptyList()): List<List<Any?>> =
    rows.filter { row -> filters.all { matches(row, it) } }.drop(start).take(count)

  val rowCount: Int get() = rows.size

  private fun matches(row: List<Any?>, filter: DataFrameFilter): Boolean {
    val cell = row[columnNames.indexOf(filter.column)]
    val text = filter.value.removeSurrounding("\"").removeSurrounding("'")
    val order: Int? = when (cell) {
      null -> null
      is Number -> text.toDoubleOrNull()?.takeUnless { cell.toDouble().isNaN() }?.let { cell.toDouble().compareTo(it) }
      else -> cell.toString().compareTo(text)
    }
    return when (filter.comparison) {
      "IS_NONE" -> cell == null
      "IS_NOT_NONE" -> cell != null
      "IS_NAN" -> cell is Double && cell.isNaN()
      "IS_NOT_NAN" -> !(cell is Double && cell.isNaN())
      "EQUAL" -> order == 0
      "NOT_EQUAL" -> order != 0
      "GREATER" -> order != null && order > 0
      "GREATER_OR_EQUAL" -> order != null && order >= 0
      "LESS" -> order != null && order < 0
      "LESS_OR_EQUAL" -> order != null && order <= 0
      "CONTAINS" -> cell != null && text in cell.toString()
      "NOT_CONTAINS" -> cell != null && text !in cell.toString()
      else -> throw IllegalArgumentException("unknown comparison ${filter.comparison}")
    }
  }
}
