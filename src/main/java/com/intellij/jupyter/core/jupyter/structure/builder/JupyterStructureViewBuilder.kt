/*
 * Builds the structure view for a Jupyter file in two steps: the model is created first and
 * registered on the editor, then the view component is built from that model and wired back into
 * it through a selection manager.
 */
package com.intellij.jupyter.core.jupyter.structure.builder

import com.intellij.ide.structureView.StructureView
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.jupyter.core.jupyter.structure.JupyterStructureViewComponent
import com.intellij.jupyter.core.jupyter.structure.model.JupyterStructureViewModel
import com.intellij.jupyter.core.jupyter.structure.model.JupyterStructureViewSelectionManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

class JupyterStructureViewBuilder(private val psiFile: JupyterFile) : TreeBasedStructureViewBuilder() {

  override fun createStructureViewModel(editor: Editor?): JupyterStructureViewModel =
    JupyterStructureViewModel(psiFile, editor).apply {
      // Lets code holding only the editor reach this model through the key; nothing is stored when
      // the editor is null.
      editor?.putUserData(JupyterStructureViewModel.JUPYTER_STRUCTURE_MODEL_KEY, this)
    }

  override fun createStructureView(fileEditor: FileEditor?, project: Project, model: StructureViewModel): StructureView =
    JupyterStructureViewComponent(fileEditor, model as JupyterStructureViewModel, project).apply {
      model.selectionManager = JupyterStructureViewSelectionManager(project, this)
    }

  /**
   * Top-level cell nodes appear directly, without the file root.
   */
  override fun isRootNodeShown(): Boolean = false
}
