// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.notebooks.visualization

/** A notebook document's cells, each a range of its lines. */
class NotebookCellLines(val intervals: List<Interval>) {
  enum class CellType { CODE, MARKDOWN, RAW }

  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange)
}
