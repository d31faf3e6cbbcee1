/*
 * Builds the structure view model of a notebook: a root named after the file whose children are
 * rebuilt from the file's cell intervals on every read and passed through the sorting helper with
 * this model. It also gives a cell's run status by ordinal, and a typed key under which the model
 * can be stored.
 */
package com.intellij.jupyter.core.jupyter.structure.model

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.jupyter.core.jupyter.structure.elements.JupyterStructureViewCellElement
import com.intellij.jupyter.core.jupyter.structure.sorting.JupyterStructureSortingUtils
import com.intellij.navigation.ItemPresentation
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

/** The notebook's cells, one element each, in the order the sorting settings ask for. */
class JupyterStructureViewModel(private val psiFile: JupyterFile, editor: Editor?) : StructureViewModel {
  /**
   * lateinit, so reading it before anything assigns it throws
   * UninitializedPropertyAccessException.
   */
  lateinit var selectionManager: JupyterStructureViewSelectionManager

  override val root: StructureViewTreeElement = object : StructureViewTreeElement {
    override val presentation = object : ItemPresentation {
      override val presentableText = psiFile.name
    }
    // A getter, so each read makes fresh elements from the current intervals; an array taken
    // earlier doesn't follow later edits.
    override val children: Array<JupyterStructureViewCellElement>
      get() = JupyterStructureSortingUtils.applySorting(
        psiFile.cellLines.intervals.map { JupyterStructureViewCellElement(psiFile, it) }, psiFile, this@JupyterStructureViewModel
      ).toTypedArray()
  }

  /**
   * The ordinal indexes psiFile.cells; out of range gives null instead of throwing.
   */
  fun getCellStatus(ordinal: Int): ProgressStatus? = psiFile.cells.getOrNull(ordinal)?.status

  companion object {
    /**
     * A typed key for keeping this model in a UserDataHolder's user data.
     */
    val JUPYTER_STRUCTURE_MODEL_KEY: Key<JupyterStructureViewModel> = Key.create("JUPYTER_STRUCTURE_MODEL_KEY")
  }
}
