/*
 * Offers the Python Jupyter debugger for a notebook only when three checks pass: the backing file
 * is on the local file system, the SDK isn't remote, and the notebook language is the Python
 * Jupyter dialect.
 */
package com.intellij.jupyter.py.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.py.debugger.JupyterDebugRunner
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.legacy.PythonSdkUtil

class PythonJupyterDebugRunner : JupyterDebugRunnerProvider {
  override fun isSuitable(sdk: Sdk?, virtualFile: BackedNotebookVirtualFile): Boolean {
    return virtualFile.file.isInLocalFileSystem
           && !PythonSdkUtil.isRemote(sdk)
           && virtualFile.notebook.language == JupyterPyDialect.INSTANCE
  }

  /**
   * Hands back the same JupyterDebugRunner object for every project and file; neither argument
   * affects the result.
   */
  override fun getDebugRunner(project: Project, virtualFile: BackedNotebookVirtualFile): NotebookDebugRunner {
    return JupyterDebugRunner
  }
}
