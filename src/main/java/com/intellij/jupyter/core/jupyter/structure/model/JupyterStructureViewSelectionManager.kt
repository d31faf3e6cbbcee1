/*
 * Finds the structure-view row that shows a given notebook cell, then selects it and scrolls it
 * into view. The cell is matched by its ordinal.
 */
package com.intellij.jupyter.core.jupyter.structure.model

import com.intellij.jupyter.core.jupyter.structure.JupyterStructureViewComponent
import com.intellij.jupyter.core.jupyter.structure.elements.JupyterStructureViewCellElement
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.project.Project
import javax.swing.tree.DefaultMutableTreeNode

class JupyterStructureViewSelectionManager(project: Project, private val component: JupyterStructureViewComponent) {
  /** Selects the element of [cell] in the view and scrolls to it. */
  fun selectCell(cell: NotebookCellLines.Interval) {
    val tree = component.tree
    // JTree's rowCount counts only the rows that are currently viewable. Every row's node must
    // hold a cell element, or the casts throw. If no row matches, the method returns and leaves
    // the selection as it was.
    val row = (0 until tree.rowCount).find {
      ((tree.getPathForRow(it).lastPathComponent as DefaultMutableTreeNode).userObject as JupyterStructureViewCellElement).interval.ordinal == cell.ordinal
    } ?: return
    tree.setSelectionRow(row)
    tree.scrollRowToVisible(row)
  }
}
