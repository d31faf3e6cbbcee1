/*
 * Starts a debug session for a notebook cell whose kernel is reached through a remote setup. The
 * kernel session is requested in a background coroutine and passed on as a CompletableFuture, so
 * the session can start before the kernel is ready. An automatic breakpoint is added to the cell
 * before the session starts. When the debugger manager calls the starter, the starter builds a
 * JupyterRemoteDebugProcess from the backend notebook file, the session, the kernel-session
 * future, the cell pointer and a new Python debug console.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.py.debugger.JupyterAutoBreakpointHelper
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.console.PyDebugConsoleBuilder
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture

object JupyterRemoteDebugRunner : NotebookDebugRunner {
  /**
   * No connection events are reported by this runner; the notifier is a do-nothing instance.
   */
  override val connectionNotifier: DebugConnectionNotifier.DoNothing = DebugConnectionNotifier.DoNothing

  override fun createDebugSession(
    project: Project,
    cellPointer: NotebookIntervalPointer,
    virtualFile: VirtualFile,
    connectionNotifier: DebugConnectionNotifier,
    afterCellExecuted: () -> Unit,
  ): XDebugSession {
    val notebookFile = BackedNotebookVirtualFile.takeBackend(virtualFile)
    // The coroutine below is launched in the scope returned for this project.
    val scope = NotebookDisposable.forProject(project)
    // The kernel session is obtained in the background and handed to the debug process as a future
    val jupyterSession = scope.async(
      CoroutineName("Jupyter executor for ${virtualFile.nameWithoutExtension}")
    ) {
      val vFile = readAction { virtualFile }
      // Reuses the execution manager's kernel session for this file or has it create one; its
      // result completes the future.
      JupyterExecutionManager.getInstance(project, vFile).getOrCreateSession()
    }.asCompletableFuture()

    // Runs before the session is started, so the breakpoint is already set when the debug process
    // is created.
    JupyterAutoBreakpointHelper.addBreakpointToCellIfNeeded(cellPointer, project, virtualFile)

    // The debugger tab is titled with the notebook's name without its extension.
    return XDebuggerManager.getInstance(project).startSessionAndShowTab(
      virtualFile.nameWithoutExtension, JupyterCoreIcons.JupyterNotebook, null, false,
      object : XDebugProcessStarter() {
        override fun start(session: XDebugSession): XDebugProcess {
          // Each start builds its own Python debug console.
          val consoleView = PyDebugConsoleBuilder(project, null).console
          // The process gets the future rather than a finished session, because the kernel session
          // may still be starting.
          return JupyterRemoteDebugProcess(
            notebookFile,
            session,
            jupyterSession,
            cellPointer,
            consoleView
          )
        }
      })
  }
}
