/*
 * A stateless helper that reads the project's breakpoints and the cell's text. Each call adds at
 * most one line breakpoint, in the notebook file.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil

object JupyterAutoBreakpointHelper {
  /** Puts a line breakpoint on the cell's first line of code when none of its lines has one, so the debugger stops in it. */
  fun addBreakpointToCellIfNeeded(cellPointer: NotebookIntervalPointer, project: Project, virtualFile: VirtualFile) {
    val cell = cellPointer.get() ?: return
    val breakpoints = XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints
    // Finds the index, counted from the cell's start, of the first line that is not blank and does
    // not start with '#'. A comment line followed by `x = 1` gives 1. A cell holding only blanks
    // and comments gives -1, and then no breakpoint is set.
    val code = cell.getContentText(virtualFile).lines().indexOfFirst { it.isNotBlank() && !it.trim().startsWith("#") }
    if (code >= 0 && breakpoints.none { it.sourcePosition.file == virtualFile && it.line in cell.lines }) {
      XDebuggerUtil.getInstance().toggleLineBreakpoint(project, virtualFile, cell.lines.first + code)
    }
  }
}
