/*
 * Holds the filters that DSDataHookUp applies when it loads a grid's rows, and reads column lists
 * from the grid model. Setting or clearing filters does not reload the grid; only the next
 * first-page load uses them.
 */
package com.intellij.scientific.tables

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.ModelIndexSet
import com.intellij.scientific.tables.api.filters.FilterComparisonType
import com.intellij.scientific.tables.api.filters.FilterExpression

/** The filters a table output's grid loads its rows with; null applied filters mean none. */
class DSFilteringModel(private val model: GridModel<GridRow, GridColumn>) {
  val columns: List<GridColumn> get() = model.columns
  /**
   * Every comparison type in declaration order, as the full list to narrow for each column.
   */
  val comparisonTypes: List<FilterComparisonType> = FilterComparisonType.entries

  var appliedFilters: List<FilterExpression.SingleExpression>? = null
    private set

  fun setFilters(filters: List<FilterExpression.SingleExpression>) {
    // An empty list is stored as it is, so it differs from the null that clearFilters sets.
    appliedFilters = filters
  }

  fun clearFilters() {
    appliedFilters = null
  }

  /**
   * Maps the set's model indices to the grid's columns, in the set's order. An index out of range
   * throws.
   */
  fun getColumns(columns: ModelIndexSet<GridColumn>): List<GridColumn> = columns.indices.map { model.columns[it] }
}
