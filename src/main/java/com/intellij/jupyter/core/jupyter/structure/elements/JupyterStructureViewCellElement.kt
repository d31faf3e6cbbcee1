/*
 * Represents one notebook cell as a leaf of the structure view, labelled by the first line of its
 * source.
 */
package com.intellij.jupyter.core.jupyter.structure.elements

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.navigation.ItemPresentation
import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

/** A cell of the notebook, shown by its first line. */
class JupyterStructureViewCellElement(psiFile: JupyterFile, val interval: NotebookCellLines.Interval) : StructureViewTreeElement {
  override val presentation: ItemPresentation = object : ItemPresentation {
    // Computed once when the element is made; null when the interval maps to no cell.
    override val presentableText = interval.toJupyterCell(psiFile)?.source?.lineSequence()?.first()
  }
  override val children: Array<StructureViewTreeElement> get() = emptyArray()
}
