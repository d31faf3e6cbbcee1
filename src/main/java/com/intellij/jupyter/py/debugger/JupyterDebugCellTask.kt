/*
 * A task for the notebook's execution queue. It sends one cell's code to the kernel under the
 * cell's debug id, then stops the debug session it was given.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.py.editor.getCellPositionForJupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import kotlinx.coroutines.future.await

/** Runs the cell on the notebook's kernel, under the debugger connected to it, and ends the debug session after it. */
class JupyterDebugCellTask(
  private val project: Project,
  private val notebookFile: BackedNotebookVirtualFile,
  private val debugSession: XDebugSession,
  private val cellPointer: NotebookIntervalPointer,
) : JupyterExecutionTask {
  override suspend fun run(session: JupyterNotebookSession) {
    val cell = cellPointer.get()
    // When the cell is gone or has no position, nothing is sent to the kernel, but the debug
    // session is still stopped below.
    val position = cell?.let { getCellPositionForJupyterCell(notebookFile.file, it) }
    if (position != null) {
      val cellId = JupyterDebugCellIdManager.getInstance(project).getCellIdByPosition(position)
      // The id's path is passed as the name the code runs under. Awaiting the execution means the
      // session is stopped only after the kernel has finished the cell.
      session.execute(cell.getContentText(notebookFile.file), cellId.path).await()
    }
    // This line is reached whether or not a cell was found.
    debugSession.stop()
  }
}
