/*
 * Narrows the filter comparisons offered for a grid column to those that suit its type name.
 */
package com.intellij.scientific.tables.panel

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridHelper
import com.intellij.scientific.tables.api.filters.FilterComparisonType
import com.intellij.scientific.tables.api.filters.FilterComparisonType.CONTAINS
import com.intellij.scientific.tables.api.filters.FilterComparisonType.IS_NAN
import com.intellij.scientific.tables.api.filters.FilterComparisonType.IS_NOT_NAN
import com.intellij.scientific.tables.api.filters.FilterComparisonType.NOT_CONTAINS
import java.util.Locale

/** Grid helper of table outputs: knows column types as the data source names them. */
class DSGridHelper : GridHelper {
  /**
   * The column's type name as the data source gave it; a null column gives null.
   */
  fun getColumnPythonType(column: GridColumn?): String? = column?.typeName

  /** The comparisons among [comparisonTypes] that suit a column of [type]; all of them for an unknown type. */
  fun getFilterComparisonTypeBasedOnColumnType(type: String?, comparisonTypes: List<FilterComparisonType>): List<FilterComparisonType> {
    // Case is ignored, so "Int64" counts as an integer type. A null type keeps every comparison.
    val name = type?.lowercase(Locale.ROOT) ?: return comparisonTypes
    val excluded = when {
      // Text columns lose the NaN tests and every comparison whose symbol starts with < or >. That
      // leaves ==, !=, contains, not contains and the None tests.
      name in setOf("string", "object", "utf8") -> setOf(IS_NAN, IS_NOT_NAN) + FilterComparisonType.entries.filter { it.displayName[0] in "<>" }
      // Integer types such as int64 lose the text and NaN tests.
      name.startsWith("int") -> setOf(CONTAINS, NOT_CONTAINS, IS_NAN, IS_NOT_NAN)
      // Float types keep the NaN tests but lose the text tests. Any other type keeps every
      // comparison.
      name.startsWith("float") -> setOf(CONTAINS, NOT_CONTAINS)
      else -> emptySet()
    }
    // The given list's order is kept.
    return comparisonTypes - excluded
  }
}
