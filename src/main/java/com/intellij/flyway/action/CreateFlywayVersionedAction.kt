/*
 * Adds an action that asks for a directory and file name in a dialog, creates a Flyway migration
 * file there and opens it in the editor. The update logic decides visibility by where the action
 * is invoked: the database view popup, navigation icons, menus and toolbars, tree selections,
 * structure nodes or the project view. Within the place-specific checks, the first one that
 * matches sets the state and returns.
 */
package com.intellij.flyway.action

import com.intellij.flyway.FlywayCreator
import com.intellij.flyway.FlywayHelper
import com.intellij.jpa.jpb.model.action.getActionOrmEntities
import com.intellij.jpa.jpb.model.action.isEntitiesSelectedInTree
import com.intellij.jpa.jpb.model.action.isUnderSourceRootOfType
import com.intellij.jpa.jpb.model.action.StructureKeys
import com.intellij.jpa.jpb.model.action.creation.EventDataProviderEP
import com.intellij.jpa.jpb.model.util.OrmUtil
import com.intellij.liquibase.common.orm.OrmDiffModelProvider
import com.intellij.liquibase.common.util.SqlActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.Project
import com.intellij.util.PsiNavigateUtil
import org.jetbrains.jps.model.java.JavaResourceRootType

class CreateFlywayVersionedAction : FlywayAction() {

  /**
   * The dialog gets a suggested changelog directory path and the directory selected in the event;
   * cancelling it ends the action with nothing created.
   */
  override fun doActionPerformed(e: AnActionEvent, project: Project) {
    val projectHelper = FlywayHelper.getInstance(project)
    val flywayCreator = FlywayCreator.getInstance(project)
    val dialog = FlywayVersionedCreationDialog(project, projectHelper.generateChangelogDirPath(e), getSelectedDirectory(e))
    if (!dialog.showAndGet()) {
      return
    }
    val fileNameWithoutExt = dialog.fileNameWithoutExt
    // The directory is asserted non-null once the dialog is confirmed; a null file from the
    // creator skips navigation.
    val dbChangeLogFile = flywayCreator.createMigrationFile(dialog.directory!!, fileNameWithoutExt)
    if (null != dbChangeLogFile) {
      PsiNavigateUtil.navigate(dbChangeLogFile)
    }
  }

  override fun flywayActionUpdate(e: AnActionEvent, project: Project) {
    with (e.presentation) {
      // Starts hidden, so a place that matches none of the checks below leaves the action disabled
      // and invisible.
      isEnabledAndVisible = false
    }

    // The database view popup needs Flyway support, a non-default RDBMS data store from the event
    // and at least one entity in the project.
    if (isActionInPlace(e, "DatabaseViewPopup")) {
      e.presentation.isEnabledAndVisible = FlywayHelper.isFlywaySupported(project)
              && EventDataProviderEP.AGGREGATOR_NOT_DEFAULT.getRdbmsDataStore(e) != null
              && OrmUtil.isAnyEntityInProject(project)
      return
    }

    // Global action places and the editor toolbar skip the place-specific checks and only need
    // some entity in the project, as the else branch shows.
    if (!EventDataProviderEP.AGGREGATOR.isGlobalActionPlace(e) && !isActionInPlaces(e, "EditorToolbar")) {
      if (!FlywayHelper.isFlywaySupported(project)) {
        with (e.presentation) {
          isEnabledAndVisible = false
        }
        return
      }

      // Navigation icons pass true as the extra argument to getActionOrmEntities; like the branch
      // below, the action shows only when a persistent entity is among the results.
      if (isActionInPlaces(e, "ICON_NAVIGATION_SECONDARY_BUTTON", "ICON_NAVIGATION")) {
        val ormEntities = getActionOrmEntities(e, OrmDiffModelProvider.getSupportedFrameworks(project), true)
        e.presentation.isEnabledAndVisible = OrmUtil.hasPersistentEntity(ormEntities)
        return
      }

      if (isActionInPlaces(e, "GoToAction", "EditorToolbar", "IntentionMenu", "ToolwindowTitle")) {
        val ormEntities = getActionOrmEntities(e, OrmDiffModelProvider.getSupportedFrameworks(project))
        e.presentation.isEnabledAndVisible = OrmUtil.hasPersistentEntity(ormEntities)
        return
      }

      if (isEntitiesSelectedInTree(e)) {
        e.presentation.isEnabledAndVisible = true
        return
      }

      // When the event carries an ORM framework, the action shows only if a diff model provider
      // exists for it.
      e.getData(StructureKeys.ORM_FRAMEWORK)?.let {
        e.presentation.isEnabledAndVisible = OrmDiffModelProvider.findForFramework(it) != null
        return
      }

      val structureNode = e.getData(StructureKeys.STRUCTURE_NODE)
      if (null != structureNode) {
        e.presentation.isEnabledAndVisible = SqlActionUtils.isLiquibaseStructureNode(structureNode)
                && OrmUtil.isAnyEntityInProject(project)
        return
      }

      // In a project view the selection must sit under a resource or test resource root; with no
      // IDE view the action stays hidden.
      val ideView = LangDataKeys.IDE_VIEW.getData(e.dataContext)
      if (null != ideView) {
        e.presentation.isEnabledAndVisible = isUnderSourceRootOfType(e, JavaResourceRootType.RESOURCE, JavaResourceRootType.TEST_RESOURCE)
                && FlywayHelper.isFlywaySupported(project) && OrmUtil.isAnyEntityInProject(project)

      }
    }
    else {
      e.presentation.isEnabledAndVisible = OrmUtil.isAnyEntityInProject(project)
    }
  }

  /**
   * Update runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  companion object {
    const val ID = "CreateFlywayVersioned"
  }
}
