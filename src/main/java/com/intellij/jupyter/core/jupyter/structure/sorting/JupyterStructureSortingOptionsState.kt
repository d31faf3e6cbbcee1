/*
 * Holds, per project, how the notebook structure view orders its cells. The order is either cell
 * order or execution order, and two flags can lift some cells to the top.
 */
package com.intellij.jupyter.core.jupyter.structure.sorting

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class JupyterStructureSortingOptionsState {
  var sortBy: SortBy = SortBy.CELLS_ORDER
  var areErrorsAndDeclinedOnTop: Boolean = false
  var areNonExecutedOnTop: Boolean = false

  enum class SortBy { CELLS_ORDER, EXECUTION_ORDER }

  companion object {
    /**
     * The platform's service container creates one instance per project, on the first request.
     */
    fun getInstance(project: Project): JupyterStructureSortingOptionsState = project.service()
  }
}
