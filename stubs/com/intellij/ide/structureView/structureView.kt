// Stand-in for the host editor: only what this project calls.
package com.intellij.ide.structureView

import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface StructureViewTreeElement {
  val presentation: ItemPresentation
  val children: Array<out StructureViewTreeElement>
}

interface StructureViewModel {
  val root: StructureViewTreeElement
}

interface StructureView {
  val component: JComponent
}

/** Builds a file's structure view: the host asks for the model of the open file, then for the view over it. */
abstract class TreeBasedStructureViewBuilder {
  abstract fun createStructureViewModel(editor: Editor?): StructureViewModel

  abstract fun createStructureView(fileEditor: FileEditor?, project: Project, model: StructureViewModel): StructureView

  open fun isRootNodeShown(): Boolean = true
}
