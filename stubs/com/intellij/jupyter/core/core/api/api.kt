// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.jupyter.core.core.api

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

object NotebookDisposable {
  /** The project's scope for notebook work, cancelled when the project closes. */
  @JvmStatic
  fun forProject(project: Project): CoroutineScope = project.coroutineScope
}
