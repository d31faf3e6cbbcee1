// Stand-in for the migration-diff plug-in: only what this project calls.
package com.intellij.liquibase.common.util

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object SqlActionUtils {
  /** A migration file or folder: one under `db`. */
  @JvmStatic
  fun isLiquibaseStructureNode(node: Any): Boolean = node is VirtualFile && "/db/" in "${node.path}/"

  /** Whether the file last opened is a database console, kept under `consoles/db`. */
  @JvmStatic
  fun isCurrentEditorDbConsole(project: Project): Boolean = FileEditorManager.getInstance(project).opened.lastOrNull()?.second?.path?.contains("/consoles/db/") == true
}
