/*
 * Debugs a notebook cell over a local socket. The IDE listens on the socket, the kernel is asked
 * to attach its debugger to that port, and after the connection a notifier carries on with the
 * cell. The coroutine that connect starts waits for sessionInitialized, so the kernel attaches
 * only after the debug session has set itself up. Every stop of the process also runs the callback
 * given for a finished cell.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.python.console.PydevConsoleExecuteActionHandler
import com.jetbrains.python.console.PythonDebugConsoleCommunication
import com.jetbrains.python.console.PythonDebugLanguageConsoleView
import com.jetbrains.python.debugger.PyDebugProcess
import com.jetbrains.python.debugger.PyDebugProcessWithConsole
import java.net.ServerSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Debugs a notebook cell on the notebook's kernel, whose debugger connects back to [serverSocket]. */
class JupyterDebugProcess(
  session: XDebugSession,
  serverSocket: ServerSocket,
  executionConsole: ConsoleView,
  processHandler: ProcessHandler,
  cellPointer: NotebookIntervalPointer,
  private val connectionNotifier: DebugConnectionNotifier,
  private val afterCellExecuted: () -> Unit,
  notebookFile: BackedNotebookVirtualFile,
) : PyDebugProcess(session, serverSocket, executionConsole, processHandler), PyDebugProcessWithConsole {
  /**
   * The Python debug process uses this converter to map positions between the notebook and the
   * kernel.
   */
  override val positionConverter = JupyterPositionConverter(session.project)
  /**
   * sessionInitialized completes this once. Because connect's coroutine suspends on it, a connect
   * call made before initialization is held rather than lost.
   */
  private val initialized = CompletableDeferred<Unit>()

  override fun sessionInitialized() {
    initialized.complete(Unit)
  }

  /**
   * In the background, once the session has registered the breakpoints: has the kernel of [backend] connect its debugger,
   * waits for it, then runs the connection notifier.
   */
  fun connect(backend: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer) {
    val project = session.project
    // The connection runs in the project's notebook scope on the IO dispatcher, off the UI thread.
    NotebookDisposable.forProject(project).launch(Dispatchers.IO) {
      initialized.await()
      // Gets the notebook's kernel session, starting one if needed, and asks it to attach its
      // debugger to the port this process listens on.
      JupyterExecutionManager.getInstance(project, backend).getOrCreateSession().attachDebugger(serverSocket.localPort)
      waitForConnect()
      // The notifier runs only after the kernel's debugger has connected to the socket.
      connectionNotifier.executeAfterConnection(project, backend, cellPointer, session)
    }
  }

  override fun stop() {
    super.stop()
    // The callback runs after the base stop, on every stop, whichever side ended the session.
    afterCellExecuted()
  }
}

/** The process of a local notebook debug session: the kernel runs the cell, so it has none of its own. */
class JupyterDebugProcessHandler(project: Project, session: XDebugSession) : ProcessHandler()

/**
 * Handles input typed in the debug console, built on the Python console's execute handler.
 */
class JupyterConsoleExecuteActionHandler(
  consoleView: PythonDebugLanguageConsoleView,
  processHandler: ProcessHandler,
  consoleCommunication: PythonDebugConsoleCommunication,
  debugProcess: PyDebugProcessWithConsole?,
) : PydevConsoleExecuteActionHandler(consoleView, processHandler, consoleCommunication)
