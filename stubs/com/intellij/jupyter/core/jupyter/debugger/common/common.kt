// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.execution.ExecutionException
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import java.util.concurrent.CopyOnWriteArrayList

interface DebugConnectionNotifier {
  suspend fun executeAfterConnection(project: Project, notebookFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer, debugSession: XDebugSession)

  object DoNothing : DebugConnectionNotifier {
    override suspend fun executeAfterConnection(project: Project, notebookFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer, debugSession: XDebugSession) {}
  }
}

/** Debugs one cell of a notebook; the host's debug action calls it. */
interface NotebookDebugRunner {
  val connectionNotifier: DebugConnectionNotifier

  @Throws(ExecutionException::class)
  fun createDebugSession(project: Project, cellPointer: NotebookIntervalPointer, virtualFile: VirtualFile, connectionNotifier: DebugConnectionNotifier,
                         afterCellExecuted: () -> Unit): XDebugSession
}

/** Registered by plug-ins; the host debugs a notebook with the runner of the first provider that suits it. */
interface JupyterDebugRunnerProvider {
  fun isSuitable(sdk: Sdk?, virtualFile: BackedNotebookVirtualFile): Boolean

  fun getDebugRunner(project: Project, virtualFile: BackedNotebookVirtualFile): NotebookDebugRunner
}

data class JupyterDebugSessionPath(val notebookFile: BackedNotebookVirtualFile)

/** Keeps the notebooks whose debug session has finished. */
class JupyterDebugSessionManager {
  val finished = CopyOnWriteArrayList<JupyterDebugSessionPath>()

  fun debugInSessionFinished(path: JupyterDebugSessionPath) {
    finished.add(path)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterDebugSessionManager = project.service()
  }
}
