/*
 * Declares what a cell-level Python debug process exposes beyond XDebugProcess and
 * PyFrameAccessor: the notebook file, the debugged cell's pointer, text and start position, the
 * known threads, and a callback that reports a suspended thread.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.py.debugger.JupyterCellSourcePosition
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyThreadInfo

abstract class JupyterCellDebugProcess(
  session: XDebugSession,
) : XDebugProcess(session), PyFrameAccessor {
  abstract fun threadSuspended(threadInfo: PyThreadInfo, updateSourcePosition: Boolean)

  abstract val threads: Collection<PyThreadInfo>

  abstract val cellPointer: NotebookIntervalPointer

  abstract val cellCode: String

  abstract val virtualFile: VirtualFile

  /**
   * Nullable here, so callers of the base type must handle a missing position;
   * JupyterRemoteDebugProcess narrows it to non-null.
   */
  abstract val cellPosition: JupyterCellSourcePosition?
}
