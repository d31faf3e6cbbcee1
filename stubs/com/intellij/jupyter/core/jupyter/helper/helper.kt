// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

fun toJupyterCellType(type: NotebookCellLines.CellType): JupyterCellType = JupyterCellType.valueOf(type.name)

fun NotebookCellLines.Interval.toJupyterCell(file: JupyterFile): JupyterCell? = file.cells.getOrNull(ordinal)
