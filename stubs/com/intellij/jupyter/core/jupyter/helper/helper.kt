// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

fun toJupyterCellType(type: NotebookCellLines.CellType): JupyterCellType = JupyterCellType.valueOf(type.name)

fun NotebookCellLines.Interval.toJupyterCell(file: JupyterFile): JupyterCell? = file.cells.getOrNull(ordinal)

object JupyterHelper {
  @JvmStatic
  fun getJupyterVirtualFileByOriginalVirtualFile(file: VirtualFile): BackedNotebookVirtualFile? = BackedNotebookVirtualFile.takeIfBacked(file)

  @JvmStatic
  fun getIntervalByLine(file: BackedNotebookVirtualFile, line: Int): NotebookCellLines.Interval? =
    file.notebook.cellLines.intervals.find { line in it.lines }

  /** Finds the cell again by its ordinal in the notebook as it is at each call. */
  @JvmStatic
  fun getIntervalPointer(project: Project, file: BackedNotebookVirtualFile, interval: NotebookCellLines.Interval): NotebookIntervalPointer =
    NotebookIntervalPointer { file.notebook.cellLines.intervals.getOrNull(interval.ordinal) }
}

fun VirtualFile.getOriginalVirtualFile(): VirtualFile = (this as? BackedNotebookVirtualFile)?.file ?: this

fun Editor.getNotebookFileOrNull(): BackedNotebookVirtualFile? = virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

fun Editor.isJupyter(): Boolean = getNotebookFileOrNull() != null
