// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

interface JupyterExecutionTask {
  suspend fun run(session: JupyterNotebookSession)
}

/** Runs one notebook's tasks on its kernel session (started on first use), which runs one cell at a time. */
class JupyterExecutionManager private constructor(private val project: Project) {
  private val session by lazy { JupyterNotebookSession() }

  suspend fun getOrCreateSession(): JupyterNotebookSession = session

  fun submitTask(task: JupyterExecutionTask) {
    NotebookDisposable.forProject(project).launch { task.run(session) }
  }

  private class Managers : ConcurrentHashMap<String, JupyterExecutionManager>()

  companion object {
    @JvmStatic
    fun getInstance(project: Project, file: VirtualFile): JupyterExecutionManager =
      project.service<Managers>().getOrPut(file.path) { JupyterExecutionManager(project) }
  }
}
