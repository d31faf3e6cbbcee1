/*
 * Splits one filter expression into three graph properties so a UI can bind each part separately,
 * and rebuilds the expression from them. fromFilterSingleExpression seeds each property with the
 * matching part of the expression. toFilterSingleExpression reads all three back.
 */
package com.intellij.scientific.tables.panel.filtering.utils

import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.scientific.tables.api.filters.FilterComparisonType
import com.intellij.scientific.tables.api.filters.FilterExpression

/** A filter expression being edited: one property of a property graph per part. */
class FilterSingleExpressionGraphProperty(
  val columnName: GraphProperty<String>,
  val condition: GraphProperty<FilterComparisonType>,
  val filterValue: GraphProperty<String>,
) {
  /**
   * Values are read at call time, so edits made through the properties show up in the result.
   */
  fun toFilterSingleExpression() = FilterExpression.SingleExpression(columnName.get(), condition.get(), filterValue.get())

  companion object {
    fun fromFilterSingleExpression(expression: FilterExpression.SingleExpression, propertyGraph: PropertyGraph) =
      FilterSingleExpressionGraphProperty(propertyGraph.property(expression.columnName), propertyGraph.property(expression.condition),
                                          propertyGraph.property(expression.value))
  }
}
