/*
 * Offers the remote Jupyter debug runner to notebooks that use the Python Jupyter dialect and are
 * either opened from a remote Jupyter file or run with a remote Python SDK.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.legacy.PythonSdkUtil

class PythonJupyterRemoteDebugRunner : JupyterDebugRunnerProvider{
  override fun getDebugRunner(project: Project, virtualFile: BackedNotebookVirtualFile): JupyterRemoteDebugRunner {
    // Returns the same singleton runner whatever project or file is given.
    return JupyterRemoteDebugRunner
  }

  override fun isSuitable(sdk: Sdk?, virtualFile: BackedNotebookVirtualFile): Boolean {
    // Both parts must hold. For example, a remote-origin notebook with a local SDK qualifies, but
    // a remote notebook in another language does not.
    return (virtualFile.originFile is JupyterRemoteVirtualFile || PythonSdkUtil.isRemote(sdk)) && virtualFile.notebook.language == JupyterPyDialect.INSTANCE
  }
}
