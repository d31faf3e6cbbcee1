// Stand-in for the notebook plug-in: only what this project calls.
package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.jupyter.core.core.impl.file.JupyterNotebook
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class JupyterFile(val project: Project, virtualFile: VirtualFile) : JupyterNotebook(virtualFile) {
  val name: String get() = virtualFile.name
}
