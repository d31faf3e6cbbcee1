/*
 * Sets up the dialog for an initial Flyway migration built from a diff, reusing
 * CreateDiffFlywayAction and overriding only the title and the dialog. The title depends on
 * whether the action comes from the JPA palette diff or editor toolbar place. The dialog's setup
 * block preselects a persistence unit, a source data store with its database type, and a scope of
 * selected entities taken from the event.
 */
package com.intellij.flyway.action

import com.intellij.flyway.msg.FlywayResourceBundle
import com.intellij.jpa.jpb.model.action.StructureKeys
import com.intellij.jpa.jpb.model.action.creation.EventDataProviderEP
import com.intellij.jpa.jpb.model.action.getActionOrmEntities
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.util.OrmUtil
import com.intellij.jpa.jpb.model.util.module
import com.intellij.liquibase.common.gui.ChangeLogCreationInfo
import com.intellij.liquibase.common.gui.DiffScope
import com.intellij.liquibase.common.gui.InitChangeLogDialog
import com.intellij.liquibase.common.msg.LiquibaseResourceBundle
import com.intellij.liquibase.common.orm.OrmDiffModelProvider
import com.intellij.liquibase.common.util.SqlActionUtils
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project

class CreateInitFlywayAction : CreateDiffFlywayAction() {
  companion object {
    const val ID = "CreateInitFlyway"
  }

  /**
   * A null event falls back to the Flyway versioned-migration title.
   */
  override fun getDiffDialogTitle(e: AnActionEvent?): String {
    return if (e != null && isActionInPlaces(e, "JpaPaletteDiffAction", "EditorToolbar")) {
      LiquibaseResourceBundle.message("init.ddl")
    }
    else {
      FlywayResourceBundle.message("flyway.init.versioned.migration")
    }
  }

  override fun createDiffChangeLogDialog(project: Project, e: AnActionEvent): ChangeLogCreationInfo {
    val title = if (isActionInPlaces(e, "JpaPaletteDiffAction", "EditorToolbar")) {
      LiquibaseResourceBundle.message("init.ddl")
    }
    else {
      FlywayResourceBundle.message("flyway.init.versioned.migration")
    }
    // The persistence unit is chosen first because the data store lookup below reads the unit the
    // panel now holds.
    val dialog = InitChangeLogDialog(project, title) { panel ->
      val ormUnit = e.getData(StructureKeys.ORM_UNIT)
      if (null != ormUnit) {
        panel.setSelectedPersistenceUnit(ormUnit.name)
      }
      else {
        // With no ORM unit in the event, the unit is picked from the module of the selected PSI
        // element, if there is one.
        e.getData(CommonDataKeys.PSI_ELEMENT)?.let { element ->
          module(element)?.let { panel.selectPersistenceUnitByModule(it) }
        }
      }

      val unit = panel.persistenceUnit
      // A data store associated with the unit wins; otherwise the event's RDBMS data store is
      // used.
      val dbStore = if (null != unit) {
        OrmUtil.getAssociatedDataStore(project, unit) ?: EventDataProviderEP.AGGREGATOR.getRdbmsDataStore(e)
      }
      else {
        EventDataProviderEP.AGGREGATOR.getRdbmsDataStore(e)
      }
      if (null != dbStore) {
        panel.sourceDbField.selectByDataSourceId(dbStore.id)
        panel.sourceDbTypeField.selectedItem = DbType.getMainType(dbStore.dbProperties.type)
        // When the current editor is a database console, the database type stays locked to the
        // data store's main type.
        if (SqlActionUtils.isCurrentEditorDbConsole(project)) {
          panel.sourceDbTypeField.isEnabled = false
        }
      }


      val ormEntities = getActionOrmEntities(e, OrmDiffModelProvider.getSupportedFrameworks(project))
      // Entities from the event narrow the diff scope to them and select the source model option;
      // with none, the panel keeps its defaults.
      if (ormEntities.isNotEmpty()) {
        panel.setSearchScope(DiffScope.SelectedEntities, ormEntities)
        panel.sourceModelBtn.doClick()
      }
    }
    return dialog
  }
}
