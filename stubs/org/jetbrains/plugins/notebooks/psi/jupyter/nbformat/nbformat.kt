// Stand-in for the notebook plug-in: only what this project calls.
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

import com.intellij.notebooks.visualization.ui.ProgressStatus

enum class JupyterCellType { CODE, MARKDOWN, RAW }

class JupyterCell(val type: JupyterCellType, val source: String, val executionCount: Int?, hasErrorOutput: Boolean) {
  val status: ProgressStatus = when {
    hasErrorOutput -> ProgressStatus.STOPPED_ERROR
    executionCount == null -> ProgressStatus.NOT_STARTED
    else -> ProgressStatus.STOPPED_OK
  }
}
