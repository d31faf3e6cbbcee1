/*
 * Appends one raw data chunk to a column-major buffer in which data holds one growing list per
 * column.
 */
package com.intellij.scientific.tables.charts.panel.actions

import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DSTableRawData

internal fun appendDataChunk(
  tableDataRetriever: DSTableDataRetrieverFromDataSource,
  data: MutableList<MutableList<Any>>,
  dataChunk: DSTableRawData?,
  isInSpreadMode: Boolean,
) {
  // A null chunk or null cols leaves data untouched; otherwise both lists need at least nColumns
  // entries, matched by column index.
  dataChunk?.cols?.let { chunkColumns ->
    for (columnId in 0 until tableDataRetriever.nColumns) {
      data[columnId].addAll(chunkColumns[columnId] as Collection<Any>)
    }
  }
}
