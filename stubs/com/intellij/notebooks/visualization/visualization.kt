// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.notebooks.visualization

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.vfs.VirtualFile

/** A notebook document's cells, each a range of its lines. */
class NotebookCellLines(val intervals: List<Interval>) {
  enum class CellType { CODE, MARKDOWN, RAW }

  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange) {
    /** The text of this cell in the notebook [file]. */
    fun getContentText(file: VirtualFile): String = BackedNotebookVirtualFile.takeBackend(file).notebook.cells[ordinal].source
  }
}

/** Follows one cell of a notebook while its lines move; null once the cell is gone. */
fun interface NotebookIntervalPointer {
  fun get(): NotebookCellLines.Interval?
}
