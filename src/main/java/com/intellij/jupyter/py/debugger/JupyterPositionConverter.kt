/*
 * Translates debugger positions between notebook editor lines and per-cell Python positions, and
 * falls back to PyLocalPositionConverter for code outside notebook cells. For frames coming from
 * Python, a path that JupyterDebugCellIdManager knows as a cell id is resolved to that cell's
 * start line plus an offset. For positions going to Python, the cell holding the editor line is
 * found and the position is given as a cell id plus a line within the cell. convertFrameToPython
 * chains both directions.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.getOriginalVirtualFile
import com.intellij.jupyter.py.editor.getCellPositionForJupyterCell
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyLocalPositionConverter
import com.jetbrains.python.debugger.PySourcePosition
import org.jetbrains.annotations.TestOnly

class JupyterPositionConverter(val project: Project) : PyLocalPositionConverter() {

  @TestOnly
  fun getCellStartPosition(position: XSourcePosition): JupyterCellSourcePosition? = getCellStart(position)

  override fun convertPythonToFrame(filePath: String, line: Int): PySourcePosition {
    val cellIdManager = JupyterDebugCellIdManager.getInstance(project)
    // A frame path is treated as a cell id only when the manager recognises it, and every other
    // path uses the plain local conversion.
    if (!cellIdManager.isCellId(JupyterDebugCellId(filePath))) {
      return super.convertPythonToFrame(filePath, line)
    }

    val cellPosition = cellIdManager.getCellPositionByCellId(project, JupyterDebugCellId(filePath))
    if (cellPosition == null) {
      thisLogger().warn("Failed to find cell position for cell id $filePath.")
      return super.convertPythonToFrame(filePath, line)
    }

    return super.convertPythonToFrame(cellPosition.start.file.path, cellPosition.start.line + line + 1)
  }

  fun convertFrameToPython(position: PySourcePosition): PySourcePosition {
    // The frame name is empty, and the input comes back unchanged when no editor position can be
    // found.
    val sourcePosition = convertFromPython(position, "") ?: return position
    // Map the frame position to an editor position, then back to a Python position (cell-based when inside a cell).
    return ReadAction.compute<PySourcePosition, Throwable> {
      convertToPython(sourcePosition)
    }
  }

  override fun convertToPython(position: XSourcePosition): PySourcePosition {
    val cellStartPosition = getCellStart(position)

    if (cellStartPosition == null) {
      // The warning is only logged for files the manager has indexed, where a cell was expected,
      // and other files fall back quietly.
      if (JupyterDebugCellIdManager.getInstance(project).isFileIndexed(position.file.path)) {
        thisLogger().warn(PyDebuggerException("Failed to find cell position for $position"))
      }
      return super.convertToPython(position)
    }

    val jupyterCellId = JupyterDebugCellIdManager.getInstance(project).getCellIdByPosition(cellStartPosition)

    return JupyterSourcePosition(jupyterCellId, position.line - cellStartPosition.start.line, null)
  }

  override fun convertFromPython(position: PySourcePosition, frameName: String): XSourcePosition? {
    val sourcePosition = super.convertFromPython(position, frameName) ?: return null

    // Any position that the base converter resolves is wrapped as a JupyterEditorSourcePosition,
    // and null passes through unchanged.
    return JupyterEditorSourcePosition(sourcePosition)
  }

  /**
   * The result is null at the first step that fails: the file is not a backed notebook, it has no
   * Jupyter file, no interval covers the line, or the interval has no pointer.
   */
  private fun getCellStart(position: XSourcePosition): JupyterCellSourcePosition? {
    val virtualFile = position.file.getOriginalVirtualFile()
    val notebookFile = BackedNotebookVirtualFile.takeIfBacked(virtualFile) ?: return null
    val line = position.line
    val jupyterVirtualFile = JupyterHelper.getJupyterVirtualFileByOriginalVirtualFile(virtualFile) ?: return null
    val interval = JupyterHelper.getIntervalByLine(jupyterVirtualFile, line) ?: return null
    val pointer = JupyterHelper.getIntervalPointer(project, notebookFile, interval) ?: return null
    return getCellPositionForJupyterCell(virtualFile, pointer)
  }

  companion object {
    /**
     * The result is null when no document is loaded for the file, and line must be within the
     * document's range of lines.
     */
    fun getJupyterLineStartOffset(originalFile: VirtualFile, line: Int): Int? {
      val document = FileDocumentManager.getInstance().getDocument(originalFile)

      return document?.getLineStartOffset(line)
    }
  }
}
