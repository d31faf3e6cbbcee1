/*
 * Wraps a table nested in another output and delegates all reading to a plain extractor.
 */
package com.intellij.scientific.tables.nestedTable

import com.intellij.scientific.tables.DSTableDataRetrieverFromDataSourceImpl
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource

/** Reads a table nested in a cell of another output, through a plain extractor of the nested table. */
class NestedTableDataRetrieverFromDataSource(private val extractor: DSTableDataRetrieverFromDataSourceImpl) :
  DSTableDataRetrieverFromDataSource by extractor {
  /**
   * Returns the wrapped extractor itself, for callers that need its concrete type.
   */
  fun asSimpleTableDataExtractor(): DSTableDataRetrieverFromDataSourceImpl = extractor
}
