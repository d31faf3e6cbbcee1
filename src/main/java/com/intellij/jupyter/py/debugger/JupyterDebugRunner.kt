/*
 * Starts a Python debugger session for a single notebook cell and connects it to the notebook's
 * backend. createDebugSession opens a server socket, may place a breakpoint in the cell, then
 * opens a debugger tab whose starter builds the console, the process handler and a
 * JupyterDebugProcess and wires them together. initDebugConsoleView connects the debug process to
 * the console so that input typed in the console goes through the debugger. Once the debugger has
 * connected, connectionNotifier submits a task that runs the cell in the notebook's execution
 * queue.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.console.PyConsoleUtil
import com.jetbrains.python.console.PyDebugConsoleBuilder
import com.jetbrains.python.console.PythonDebugConsoleCommunication
import com.jetbrains.python.console.PythonDebugLanguageConsoleView
import com.jetbrains.python.debugger.PyDebugProcessWithConsole
import com.jetbrains.python.debugger.PyDebugRunner
import com.jetbrains.python.run.PythonCommandLineState

object JupyterDebugRunner : PyDebugRunner(), NotebookDebugRunner {
  @Throws(ExecutionException::class)
  override fun createDebugSession(
    project: Project,
    cellPointer: NotebookIntervalPointer,
    virtualFile: VirtualFile,
    connectionNotifier: DebugConnectionNotifier,
    afterCellExecuted: () -> Unit,
  ): XDebugSession {
    // The socket is opened before the session starts so that the starter below can pass it to the
    // debug process it builds.
    val serverSocket = PythonCommandLineState.createServerSocket()

    // Place a breakpoint in the cell if needed, so the debugger stops in it.
    JupyterAutoBreakpointHelper.addBreakpointToCellIfNeeded(cellPointer, project, virtualFile)

    // The tab is titled with the notebook's file name without its extension, and start is called
    // to build the process for the new session.
    return XDebuggerManager.getInstance(project)
      .startSessionAndShowTab(virtualFile.nameWithoutExtension, JupyterCoreIcons.JupyterNotebook, null, false,
                              object : XDebugProcessStarter() {
                                override fun start(session: XDebugSession): XDebugProcess {
                                  val consoleView: ConsoleView = PyDebugConsoleBuilder(project, null).console
                                  val processHandler = JupyterDebugProcessHandler(project, session)

                                  // This process receives the socket, the console, the handler,
                                  // the cell pointer, both callbacks and the notebook backend, so
                                  // it links the debugger to the cell run.
                                  val debugProcess =
                                    JupyterDebugProcess(session, serverSocket, consoleView, processHandler, cellPointer, connectionNotifier,
                                                        afterCellExecuted, BackedNotebookVirtualFile.takeBackend(virtualFile))

                                  // The console is attached to the handler and its communication
                                  // is set up before connect, so the console is fully wired before
                                  // the debugger links to the backend.
                                  consoleView.attachToProcess(processHandler)
                                  initDebugConsoleView(project, debugProcess, consoleView as PythonDebugLanguageConsoleView, processHandler, session)
                                  // The backend is fetched again with the same call used for the
                                  // constructor, and it is passed to connect together with the
                                  // cell pointer.
                                  val backend = BackedNotebookVirtualFile.takeBackend(virtualFile)
                                  debugProcess.connect(backend, cellPointer)

                                  // The console's own virtual file is marked as IPython.
                                  PyConsoleUtil.markIPython(consoleView.pydevConsoleView.virtualFile)

                                  return debugProcess
                                }
                              })
  }

  /**
   * The getter builds a new stateless notifier on each access, so callers can share or discard it
   * freely.
   */
  override val connectionNotifier: DebugConnectionNotifier
    get() = object : DebugConnectionNotifier {
      override suspend fun executeAfterConnection(
        project: Project,
        notebookFile: BackedNotebookVirtualFile,
        cellPointer: NotebookIntervalPointer,
        debugSession: XDebugSession,
      ) {
        // The task pairs the running debug session with the cell. Submitting it to the notebook's
        // execution manager makes that cell run while the debugger is attached.
        val task = JupyterDebugCellTask(project, notebookFile, debugSession, cellPointer)
        JupyterExecutionManager.getInstance(project, notebookFile).submitTask(task)
      }
    }

  /**
   * The two bounds on T require the debug process to be both an XDebugProcess and a
   * PyDebugProcessWithConsole. The communication object built here is returned to the caller.
   */
  fun <T> initDebugConsoleView(
    project: Project,
    debugProcess: T,
    consoleView: PythonDebugLanguageConsoleView,
    processHandler: ProcessHandler,
    session: XDebugSession,
  ): PythonDebugConsoleCommunication where T : XDebugProcess?, T : PyDebugProcessWithConsole? {
    val debugConsoleView = consoleView.pydevConsoleView

    // The communication has to exist and be set on the pydev console before the execute handler is
    // built, because that handler is given it.
    val consoleCommunication = PythonDebugConsoleCommunication(project, debugProcess, debugConsoleView)
    debugConsoleView.setConsoleCommunication(consoleCommunication)
    val executeActionHandler =
      JupyterConsoleExecuteActionHandler(consoleView, processHandler, consoleCommunication, debugProcess)
    return initDebugConsole(debugConsoleView, executeActionHandler, debugProcess, processHandler, consoleCommunication, session)
  }
}
