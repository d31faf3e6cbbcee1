// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.orm.ep

import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.jpa.jpb.model.liquibase.ns.CamelCaseToUnderscoresNamingStrategy
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.model.EntityAttributeModel
import com.intellij.jpa.jpb.model.model.EntityModel
import com.intellij.jpa.jpb.model.model.SourceLanguage
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.jpa.jpb.model.psibuilder.common.PsiMemberInsertionPlace
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.AllClassesSearch

interface OrmProvider {
  val framework: OrmFramework
}

interface OrmSearcher : OrmProvider {
  fun isEntity(psiClass: PsiClass): Boolean
  fun findEntityForClass(psiClass: PsiClass): OrmEntity?
  fun hasAnyEntity(project: Project, module: Module?): Boolean

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<OrmSearcher>("com.intellij.jpa.jpb.model.ormSearcher")

    @JvmStatic
    fun findForFramework(framework: OrmFramework): OrmSearcher? = EP_NAME.extensionList.find { it.framework == framework }
  }
}

abstract class AbstractOrmSearcher : OrmSearcher {
  open fun findOrCreateEmbeddedEntity(psiClass: PsiClass): OrmEntity? = null
  open fun findEmbeddedEntityOwner(ormEntity: OrmEntity): Map<OrmEntity, OrmEntityAttribute> = emptyMap()
  open fun findEntityForFqn(fqn: Fqn, project: Project, module: Module?): OrmEntity? = null
  open fun findEntityByTableName(project: Project, tableName: String): OrmEntity? = null
  open fun findAssociatedDataSourceId(ormUnit: OrmUnit): String? = null

  override fun hasAnyEntity(project: Project, module: Module?): Boolean =
    AllClassesSearch.search(module?.let { GlobalSearchScope.moduleScope(it) } ?: GlobalSearchScope.projectScope(project), project).any { isEntity(it) }

  open fun findAssociatedDataSourceId(ormEntity: OrmEntity): String? = null
}

/** Table names: the class's `@Table` name, else its name in snake case. */
object OrmMappingProvider {
  fun getTableName(entity: OrmEntity): String? {
    val psiClass = entity.classPsiPointer?.element ?: return null
    val table = psiClass.annotations.find { it.qualifiedName.endsWith(".Table") }
    return table?.let { it.findAttributeValue("name") ?: it.findAttributeValue(null) }
           ?: CamelCaseToUnderscoresNamingStrategy.toPhysicalName(psiClass.name)
  }

  @JvmStatic
  fun getForFramework(framework: OrmFramework): OrmMappingProvider = this
}

/** A framework's units: one per module. */
class OrmUnitsProvider private constructor(private val framework: OrmFramework) {
  fun getUnits(project: Project): List<OrmUnit> = ModuleManager.getInstance(project).modules.map { OrmUnit(it, framework) }

  companion object {
    @JvmStatic
    fun getForFramework(framework: OrmFramework) = OrmUnitsProvider(framework)
  }
}

interface OrmEntityWriter : OrmProvider {
  suspend fun createDatatypeObjects(newAttributeModels: List<EntityAttributeModel>, entityModels: List<EntityModel>, targetDirectory: PsiDirectory, language: SourceLanguage)
  suspend fun createEntity(entityModel: EntityModel, targetDirectory: PsiDirectory, language: SourceLanguage, allowTodoComments: Boolean): List<PsiFile>
  suspend fun addAttributes(entity: Entity, entityClass: PsiClass, attributes: List<EntityAttribute>, insertionPlace: PsiMemberInsertionPlace?)
}
