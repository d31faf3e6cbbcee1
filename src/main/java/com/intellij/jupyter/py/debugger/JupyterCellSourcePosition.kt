/*
 * Three position types tie a notebook cell to the kernel's view of it. One holds the cell's start,
 * one holds the cell's id with a cell-relative line, and one is an editor position that delegates
 * everything to the position it wraps.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.python.debugger.PySourcePosition

/**
 * Data-class equality on the start position lets this type serve as the map key that gives a cell
 * its debug id.
 */
data class JupyterCellSourcePosition(val start: XSourcePosition)

/** A position in a cell as the kernel runs it: the cell's id as the file, the line counted from the cell's start. */
class JupyterSourcePosition(val cellId: JupyterDebugCellId, line: Int, frameName: String?) : PySourcePosition(cellId.path, line)

/** A notebook position the debugger reported, shown in the notebook's editor. */
class JupyterEditorSourcePosition(position: XSourcePosition) : XSourcePosition by position
