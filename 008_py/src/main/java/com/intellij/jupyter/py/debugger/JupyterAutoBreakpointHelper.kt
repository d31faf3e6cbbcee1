package com.intellij.jupyter.py.debugger

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil

object JupyterAutoBreakpointHelper {
  /** Puts a line breakpoint on the cell's first line when none of its lines has one, so the debugger stops in it. */
  fun addBreakpointToCellIfNeeded(cellPointer: NotebookIntervalPointer, project: Project, virtualFile: VirtualFile) {
    val lines = cellPointer.get()?.lines ?: return
    val breakpoints = XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints
    if (breakpoints.none { it.sourcePosition.file == virtualFile && it.line in lines }) {
      XDebuggerUtil.getInstance().toggleLineBreakpoint(project, virtualFile, lines.first)
    }
  }
}
