/*
 * Opens table outputs as editor tabs. The provider accepts only table virtual files and makes an
 * editor whose component is a table panel over the file's data retriever.
 */
package com.intellij.scientific.tables.editor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.scientific.tables.panel.DSTable

/** An editor tab showing the table of a [DSTableVirtualFile]. */
class DSTableFileEditor(project: Project, override val file: DSTableVirtualFile) : UserDataHolderBase(), FileEditor {
  /**
   * Each editor builds its own table panel when it is created.
   */
  override val component = DSTable(project, file.tableDataRetriever)
}

class DSTableFileEditorProvider : FileEditorProvider {
  /**
   * Other files are left to other providers.
   */
  override fun accept(project: Project, file: VirtualFile) = file is DSTableVirtualFile

  /**
   * The cast holds because accept has already checked the type.
   */
  override fun createEditor(project: Project, file: VirtualFile) = DSTableFileEditor(project, file as DSTableVirtualFile)
}
