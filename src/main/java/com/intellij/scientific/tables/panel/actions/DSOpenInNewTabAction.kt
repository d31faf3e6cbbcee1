/*
 * Opens the table in the current context in its own editor tab, as a DSTableVirtualFile. update
 * shows the action only when the context editor is not a DSTableFileEditor, and only when
 * PlatformUtils.isDataSpell is true or the table is a KOTLIN_DATAFRAME or EXTERNAL table, unless
 * willUsePowerfulTable returns true. actionPerformed then picks a retriever, looks up a tab name
 * and asks FileEditorManager to open and focus the file.
 */
package com.intellij.scientific.tables.panel.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.scientific.tables.DSTableDataManager
import com.intellij.scientific.tables.DSTableDataRetrieverFromDataSourceImpl
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.editor.DSTableFileEditor
import com.intellij.scientific.tables.editor.DSTableVirtualFile
import com.intellij.scientific.tables.nestedTable.NestedTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.util.PlatformUtils

class DSOpenInNewTabAction : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  override fun update(e: AnActionEvent) {
    val table = e.getData(DS_TABLE_DATA_KEY)
    val editor = e.getData(PlatformCoreDataKeys.FILE_EDITOR)

    val isDataSpell = PlatformUtils.isDataSpell()
    // With no table the left side is null, which is not in the list, so this is false.
    val isKotlinTables = table?.tableDataRetrieverFromDataSource?.tableType in listOf(DSTableDataType.KOTLIN_DATAFRAME, DSTableDataType.EXTERNAL)
    // The action is hidden when the context editor is already a DSTableFileEditor.
    val isShouldBeEnabled = (table != null) && (editor !is DSTableFileEditor)
    e.presentation.isEnabledAndVisible = isShouldBeEnabled && (isDataSpell || isKotlinTables) && !table.willUsePowerfulTable()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return
    val project = e.project ?: return

    // A nested-table retriever is first turned into a simple extractor. Any other retriever type
    // makes the action do nothing.
    val tableDataRetriever = when (val retriever = table.tableDataRetrieverFromDataSource) {
      is NestedTableDataRetrieverFromDataSource -> retriever.asSimpleTableDataExtractor()
      is DSTableDataRetrieverFromDataSourceImpl -> retriever
      else -> return
    }

    val tableInfo = DSTableDataManager.getInstance(project)
      .getStaticTableData(tableDataRetriever.dataId)

    // Tables with no static data registered under this dataId get the tab name Out.
    val name = tableInfo?.editorTabName ?: "Out"
    val virtualFile = DSTableVirtualFile(name, project, tableDataRetriever)

    val descriptor = OpenFileDescriptor(project, virtualFile)
    FileEditorManager.getInstance(project).openEditor(descriptor, true)
  }
}
