/*
 * Builds a migration from a diff: subclasses supply the diff dialog and its title, the action
 * shows that dialog, then the versioned migration dialog seeded with the module's migration folder
 * or the selected folder, writes the generated SQL into a new file and opens it.
 */
package com.intellij.flyway.action

import com.intellij.flyway.FlywayCreator
import com.intellij.flyway.FlywayHelper
import com.intellij.liquibase.common.gui.ChangeLogCreationInfo
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.util.PsiNavigateUtil

/** A versioned migration holding a diff's SQL: the diff dialog, then the migration's. */
abstract class CreateDiffFlywayAction : FlywayAction() {
  /**
   * The title given to the second, versioned migration dialog.
   */
  abstract fun getDiffDialogTitle(e: AnActionEvent?): String

  protected abstract fun createDiffChangeLogDialog(project: Project, e: AnActionEvent): ChangeLogCreationInfo

  override fun doActionPerformed(e: AnActionEvent, project: Project) {
    val diffDialog = createDiffChangeLogDialog(project, e)
    // Cancelling either dialog ends the action with nothing created.
    if (!diffDialog.showAndGet()) {
      return
    }
    // A selected project view folder wins over the generated default path.
    val dialog = FlywayVersionedCreationDialog(project, FlywayHelper.getInstance(project).generateChangelogDirPath(e), getSelectedDirectory(e))
    dialog.title = getDiffDialogTitle(e)
    if (!dialog.showAndGet()) {
      return
    }
    // The dialog refused OK while directory was null, and the getter runs again here; when
    // createMigrationFile returns null, for example because the file exists, nothing is opened.
    FlywayCreator.getInstance(project).createMigrationFile(dialog.directory!!, dialog.fileNameWithoutExt, diffDialog.generateSql())
      ?.let { PsiNavigateUtil.navigate(it) }
  }
}
