/*
 * The comparisons a table filter can use, each with the symbol shown for it.
 */
package com.intellij.scientific.tables.api.filters

enum class FilterComparisonType(val displayName: String) {
  EQUAL("=="),
  NOT_EQUAL("!="),
  GREATER(">"),
  GREATER_OR_EQUAL(">="),
  LESS("<"),
  LESS_OR_EQUAL("<="),
  CONTAINS("contains"),
  NOT_CONTAINS("not contains"),
  IS_NONE("is None"),
  IS_NOT_NONE("is not None"),
  IS_NAN("is NaN"),
  IS_NOT_NAN("is not NaN");

  /**
   * toString gives the symbol, so anything that prints a comparison shows ">=" rather than
   * GREATER_OR_EQUAL.
   */
  override fun toString() = displayName
}
