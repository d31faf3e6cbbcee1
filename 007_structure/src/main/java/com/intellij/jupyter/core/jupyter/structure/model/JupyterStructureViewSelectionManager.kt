package com.intellij.jupyter.core.jupyter.structure.model

import com.intellij.jupyter.core.jupyter.structure.JupyterStructureViewComponent
import com.intellij.jupyter.core.jupyter.structure.elements.JupyterStructureViewCellElement
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.project.Project
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

class JupyterStructureViewSelectionManager(project: Project, private val component: JupyterStructureViewComponent) {
  /** Selects the element of [cell] in the view and scrolls to it. */
  fun selectCell(cell: NotebookCellLines.Interval) {
    val root = component.tree.model.root as DefaultMutableTreeNode
    val node = root.children().toList().firstOrNull {
      ((it as DefaultMutableTreeNode).userObject as JupyterStructureViewCellElement).interval.ordinal == cell.ordinal
    } ?: return
    component.tree.selectionPath = TreePath((node as DefaultMutableTreeNode).path)
    component.tree.scrollPathToVisible(component.tree.selectionPath)
  }
}
