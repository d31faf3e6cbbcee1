/*
 * Shows a notebook's structure as a Swing tree inside a scroll pane. The whole tree is built once,
 * at construction, by walking the model's root recursively, so later changes to the notebook don't
 * appear until a new component is made.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.StructureView
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.jupyter.core.jupyter.structure.model.JupyterStructureViewModel
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

/** The notebook's structure view: a tree of the model's elements, without the root. */
class JupyterStructureViewComponent(fileEditor: FileEditor?, model: JupyterStructureViewModel, project: Project) : JScrollPane(), StructureView {
  /**
   * The tree becomes the scroll pane's view as it is built, and the hidden root leaves the cells
   * as top-level rows.
   */
  val tree = JTree(node(model.root)).apply { isRootVisible = false }.also { setViewportView(it) }

  override val component: JComponent get() = this

  /**
   * Each node keeps its element as user object; the children are read once, here, in the order the
   * model gives them.
   */
  private fun node(element: StructureViewTreeElement): DefaultMutableTreeNode = object : DefaultMutableTreeNode(element) {
    // Tree rows draw toString, so an element with no text shows a blank row.
    override fun toString() = element.presentation.presentableText.orEmpty()
  }.apply { element.children.forEach { add(node(it)) } }
}
