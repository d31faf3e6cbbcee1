// Stand-in for the migration-diff plug-in: only what this project calls.
// Its diff engine is not rebuilt: the diff is the model's entities against an empty database, as plain `create table` DDL.
package com.intellij.liquibase.common.gui

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.ep.OrmMappingProvider
import com.intellij.jpa.jpb.model.orm.ep.OrmUnitsProvider
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.liquibase.common.msg.LiquibaseResourceBundle
import com.intellij.liquibase.common.orm.OrmDiffModelProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.GridLayout
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton

enum class DiffScope { AllEntities, SelectedEntities }

/** A diff dialog: shown modally, then the SQL of the diff it was set up for. */
interface ChangeLogCreationInfo {
  fun showAndGet(): Boolean

  fun generateSql(): String
}

/** The data sources to diff, picked by id. */
class DataStoreComboBox : JComboBox<String>() {
  fun selectByDataSourceId(id: String) {
    if ((0 until itemCount).none { getItemAt(it) == id }) addItem(id)
    selectedItem = id
  }
}

class InitChangeLogPanel(project: Project) : JPanel(GridLayout(0, 2)) {
  private val units = OrmDiffModelProvider.getSupportedFrameworks(project).flatMap { OrmUnitsProvider.getForFramework(it).getUnits(project) }
  private val unitField = JComboBox(units.map { it.name }.toTypedArray())
  val sourceDbField = DataStoreComboBox()
  val sourceDbTypeField = JComboBox(DbType.entries.toTypedArray())
  val sourceModelBtn = JRadioButton(LiquibaseResourceBundle.message("source.model"))
  private val scopeField = JComboBox(DiffScope.entries.toTypedArray())
  private var selectedEntities = emptyList<OrmEntity>()

  val persistenceUnit: OrmUnit? get() = units.getOrNull(unitField.selectedIndex)

  /** The entities the diff covers. */
  val entitiesInScope: List<OrmEntity>
    get() = if (scopeField.selectedItem == DiffScope.SelectedEntities) selectedEntities else persistenceUnit?.entities.orEmpty()

  init {
    for ((key, field) in listOf("persistence.unit" to unitField, "source.db" to sourceDbField, "source.db.type" to sourceDbTypeField,
                                "diff.scope" to scopeField)) {
      add(JLabel(LiquibaseResourceBundle.message(key)))
      add(field)
    }
    add(JLabel())
    add(sourceModelBtn)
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

/** Sets up a diff from the model to an empty database; [setup] seeds its panel. */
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
    val entityNames = entities.mapNotNull { it.classPsiPointer?.element?.qualifiedName }.toSet()
    return entities.joinToString("\n\n", postfix = "\n") { entity ->
      val columns = entity.attributes.mapNotNull { column(it, entityNames) }
      "create table ${OrmMappingProvider.getForFramework(JpaOrmFramework).getTableName(entity)} (\n    ${columns.joinToString(",\n    ")}\n);"
    }
  }

  /** The attribute's column; references to entities become `<column>_id`, collections and embedded attributes none. */
  private fun column(attribute: OrmEntityAttribute, entityNames: Set<String>): String? {
    val type = attribute.typeFqn?.externalFullName ?: return null
    val sqlType = SQL_TYPES[type] ?: when {
      attribute.isEmbedded || type.startsWith("java.util.") -> return null
      type in entityNames -> return "${attribute.column}_id bigint"
      else -> "varchar(255)"
    }
    return "${attribute.column} $sqlType" + if (attribute.isId) " primary key" else ""
  }
}

private val SQL_TYPES = mapOf(
  "bigint" to "long java.lang.Long", "integer" to "int java.lang.Integer", "smallint" to "short java.lang.Short",
  "boolean" to "boolean java.lang.Boolean", "double precision" to "double java.lang.Double", "real" to "float java.lang.Float",
  "varchar(255)" to "java.lang.String", "numeric(19, 2)" to "java.math.BigDecimal", "date" to "java.time.LocalDate",
  "timestamp" to "java.time.LocalDateTime java.time.Instant java.util.Date", "uuid" to "java.util.UUID",
).flatMap { (sqlType, names) -> names.split(' ').map { it to sqlType } }.toMap()
