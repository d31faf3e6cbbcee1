/*
 * A table filter modelled as a sealed type; a single expression compares one column against a
 * value kept as text.
 */
package com.intellij.scientific.tables.api.filters

sealed interface FilterExpression {
  /** Keeps the rows whose [columnName] value passes [condition] against [value]. */
  data class SingleExpression(val columnName: String, val condition: FilterComparisonType, val value: String) : FilterExpression
}
