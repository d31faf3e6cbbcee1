package com.intellij.scientific.tables.panel.filtering

import com.intellij.scientific.tables.api.filters.FilterComparisonType
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference that reads displayName from a FilterComparisonType. Any other receiver makes
 * get throw ClassCastException.
 */
internal object DisplayNameAccessor : PropertyReference1Impl(FilterComparisonType::class.java, "displayName",
                                                            "getDisplayName()Ljava/lang/String;", 0) {
  override fun get(receiver: Any?): Any? = (receiver as FilterComparisonType).displayName
}
