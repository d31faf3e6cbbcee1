package com.intellij.jupyter.core.jupyter.structure.sorting

import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.helper.toJupyterCellType
import com.intellij.jupyter.core.jupyter.structure.elements.JupyterStructureViewCellElement
import com.intellij.jupyter.core.jupyter.structure.model.JupyterStructureViewModel
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

/**
 * Helper for applying cell sorting logic in Jupyter Structure View.
 * Sorting by execution order + optional priority group on top (error or not executed).
 */
object JupyterStructureSortingUtils {

  fun getSettings(project: Project): JupyterStructureSortingOptionsState {
    return JupyterStructureSortingOptionsState.getInstance(project)
  }

  /**
   * Applies user sorting settings:
   * - Основная сортировка (cells order / execution order)
   * - Приоритет: ошибки и/или не выполненные сверху (по отдельности или вместе)
   */
  fun applySorting(
    elements: List<JupyterStructureViewCellElement>,
    psiFile: JupyterFile,
    model: JupyterStructureViewModel
  ): List<JupyterStructureViewCellElement> {
    val project = psiFile.project
    val sortingSettings = getSettings(project)
    val sortBy = sortingSettings.sortBy

    // CELLS_ORDER keeps the list exactly as passed in.
    val sorted = when (sortBy) {
      JupyterStructureSortingOptionsState.SortBy.CELLS_ORDER -> {
        elements // порядок как в файле
      }
      JupyterStructureSortingOptionsState.SortBy.EXECUTION_ORDER -> {
        elements.sortedWith(createExecutionOrderComparator(psiFile))
      }
    }

    return applyPriorityFilters(sorted, sortingSettings, model)
  }

  /**
   * Comparator for execution count (descending: большие числа сверху).
   * non-code и ячейки без execution count → Int.MAX_VALUE (сверху), при равенстве — по ordinal.
   */
  fun createExecutionOrderComparator(psiFile: JupyterFile): Comparator<JupyterStructureViewCellElement> {
    // Descending order puts non-code cells, and code cells with no execution count or no resolved
    // cell, first as Int.MAX_VALUE. For example, counts 3, 7 and none give none, 7, 3.
    return compareByDescending<JupyterStructureViewCellElement> { element ->
      val cellLines = element.interval
      val type = toJupyterCellType(cellLines.type)
      if (type != JupyterCellType.CODE) Int.MAX_VALUE
      else {
        val cell = cellLines.toJupyterCell(psiFile)
        cell?.executionCount ?: Int.MAX_VALUE
      }
    }.thenBy { it.interval.ordinal }
  }

  /**
   * Приоритеты (по галочкам):
   * - только ошибки → ошибочные сверху
   * - только не выполненные (статус NOT_STARTED) → не выполненные сверху
   * - ошибки + не выполненные → сначала ошибки, потом не выполненные, потом остальные
   */
  private fun applyPriorityFilters(
    elements: List<JupyterStructureViewCellElement>,
    sortingSettings: JupyterStructureSortingOptionsState,
    model: JupyterStructureViewModel
  ): List<JupyterStructureViewCellElement> {
    // With both flags off, the input list is returned unchanged.
    if (!sortingSettings.areErrorsAndDeclinedOnTop && !sortingSettings.areNonExecutedOnTop) {
      return elements
    }

    val (priority, others) = elements.partition { element ->
      val cellLines = element.interval
      val type = toJupyterCellType(cellLines.type)
      // Non-code cells never enter the priority group, whatever their status.
      if (type != JupyterCellType.CODE) {
        false
      } else {
        val status = model.getCellStatus(cellLines.ordinal)
        val isError = status == ProgressStatus.STOPPED_ERROR
        val isNotExecuted = status == ProgressStatus.NOT_STARTED
        (sortingSettings.areErrorsAndDeclinedOnTop && isError) ||
        (sortingSettings.areNonExecutedOnTop && isNotExecuted)
      }
    }

    // The priority group ignores the main sort, so execution order is not kept inside it.
    val prioritySorted = if (sortingSettings.areErrorsAndDeclinedOnTop && sortingSettings.areNonExecutedOnTop) {
      // вместе включены — сначала ошибки, потом не выполненные, потом остальные
      priority.sortedWith(createPrioritizedGroupComparator(model))
    } else {
      // Only one flag is on here, so the group is ordered by document position, discarding the
      // execution order applied earlier.
      priority.sortedBy { it.interval.ordinal } // либо только ошибки, либо только non-executed
    }

    // partition keeps input order, so non-priority cells stay in the main sort order below the
    // priority group.
    return prioritySorted + others
  }

  /** Порядок в приоритете: ошибки → не выполненные → остальное, внутри — по порядку документа */
  private fun createPrioritizedGroupComparator(model: JupyterStructureViewModel): Comparator<JupyterStructureViewCellElement> {
    // Errors rank 0 and not-started cells rank 1; equal ranks fall back to document order.
    return compareBy<JupyterStructureViewCellElement> { element ->
      when (model.getCellStatus(element.interval.ordinal)) {
        ProgressStatus.STOPPED_ERROR -> 0
        ProgressStatus.NOT_STARTED -> 1
        else -> 2
      }
    }.thenBy { it.interval.ordinal }
  }
}
