// Stand-in for the migration-diff plug-in: only what this project calls.
// Its diff engine is not rebuilt: the diff is the model's entities against an empty database, as plain `create table` DDL.
package com.intellij.liquibase.common.gui

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.ep.OrmMappingProvider
import com.intellij.jpa.jpb.model.orm.ep.OrmUnitsProvider
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.GridLayout
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton

enum class DiffScope { AllEntities, SelectedEntities }

interface ChangeLogCreationInfo {
  fun showAndGet(): Boolean

  fun generateSql(): String
}

class DataStoreComboBox : JComboBox<String>() {
  fun selectByDataSourceId(id: String) {
    addItem(id)
    selectedItem = id
  }
}

class InitChangeLogPanel(project: Project) : JPanel(GridLayout(0, 2)) {
  private val units = OrmUnitsProvider.getForFramework(JpaOrmFramework).getUnits(project)
  private val unitField = JComboBox(units.map { it.name }.toTypedArray())
  val sourceDbField = DataStoreComboBox()
  val sourceDbTypeField = JComboBox(DbType.entries.toTypedArray())
  val sourceModelBtn = JRadioButton("Model")
  private val scopeField = JComboBox(DiffScope.entries.toTypedArray())
  private var selectedEntities = emptyList<OrmEntity>()

  val persistenceUnit: OrmUnit? get() = units.getOrNull(unitField.selectedIndex)
  val entitiesInScope: List<OrmEntity>
    get() = if (scopeField.selectedItem == DiffScope.SelectedEntities) selectedEntities else persistenceUnit?.entities.orEmpty()

  init {
    for ((label, field) in listOf("Unit" to unitField, "Source DB" to sourceDbField, "DB type" to sourceDbTypeField, "Scope" to scopeField, "" to sourceModelBtn)) {
      add(JLabel(label))
      add(field)
    }
  }

  fun setSelectedPersistenceUnit(name: String) {
    unitField.selectedItem = name
  }

  fun selectPersistenceUnitByModule(module: Module) {
    units.find { it.module == module }?.let { unitField.selectedItem = it.name }
  }

  fun setSearchScope(scope: DiffScope, entities: List<OrmEntity>) {
    scopeField.selectedItem = scope
    selectedEntities = entities
  }
}

class InitChangeLogDialog(project: Project, title: String, setup: (InitChangeLogPanel) -> Unit) : DialogWrapper(project), ChangeLogCreationInfo {
  val panel = InitChangeLogPanel(project)

  init {
    this.title = title
    setup(panel)
    init()
  }

  override fun createCenterPanel() = panel

  override fun generateSql(): String {
    val entities = panel.entitiesInScope
    val names = entities.map { it.classPsiPointer?.element?.qualifiedName }
    return entities.joinToString("") { entity ->
      val columns = entity.attributes.mapNotNull {
        val type = it.typeFqn?.externalFullName ?: return@mapNotNull null
        when {
          type in names -> "${it.column}_id bigint"
          it.isEmbedded || type.startsWith("java.util.") -> null
          else -> "${it.column} ${SQL_TYPES[type.substringAfterLast('.').lowercase()] ?: "varchar(255)"}" + if (it.isId) " primary key" else ""
        }
      }
      "create table ${OrmMappingProvider.getForFramework(JpaOrmFramework).getTableName(entity)} (\n    ${columns.joinToString(",\n    ")}\n);\n"
    }
  }
}

private val SQL_TYPES = mapOf("long" to "bigint", "int" to "integer", "boolean" to "boolean", "double" to "float8", "bigdecimal" to "numeric",
                              "localdate" to "date", "localdatetime" to "timestamp", "integer" to "integer")
