// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.orm.model

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.jpa.jpb.model.orm.ep.OrmSearcher
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.AllClassesSearch
import javax.swing.Icon

/** An ORM framework as the JPA model tools see it. */
abstract class OrmFramework(
  val name: String,
  val languages: Set<String>,
  val dbTypes: Set<DbType>,
  val mappingFeatures: MappingFeatures,
  val icon: Icon,
  val naming: Naming,
) {
  class MappingFeatures(
    val supportsAutoDetection: Boolean,
    val supportsEnumTypes: Boolean,
    val supportsVersionAnnotation: Boolean,
    val supportedCompositeIdTypes: Set<CompositeIdType>,
    val hasOptionalRelationships: Boolean,
    val entityHavingJoinTableRequired: Boolean,
    val simpleTypesAutodetected: Boolean,
  )

  enum class CompositeIdType { EMBEDDED }

  class Naming(val entities: String, val singlePostfix: String, val collectionPostfix: String)

  override fun toString() = name
}

interface SpringDataOrmFramework

abstract class OrmEntity {
  abstract val classPsiPointer: SmartPsiElementPointer<PsiClass>?
  abstract val attributes: List<OrmEntityAttribute>
}

/** An attribute of a mapped class; [typeFqn] is the referenced class for references and collections. */
class OrmEntityAttribute(val name: String, val typeFqn: Fqn?, val isId: Boolean, val isEmbedded: Boolean, val column: String?)

/** The entities of one framework in a module: the module's classes its searcher takes as entities. */
open class OrmUnit(val module: Module, val framework: OrmFramework) {
  val name: String get() = module.name
  val entities: List<OrmEntity>
    get() {
      val searcher = OrmSearcher.findForFramework(framework) ?: return emptyList()
      return AllClassesSearch.search(GlobalSearchScope.moduleScope(module), module.project).filter { searcher.isEntity(it) }
        .mapNotNull { searcher.findEntityForClass(it) }
    }
}

/** A unit's settings page: the classes and packages the user lists as entities, and the linked data source. */
class OrmUnitSettings {
  val entities: MutableSet<String> = linkedSetOf()
  val packages: MutableSet<String> = linkedSetOf()
  var dataSourceId: String? = null
}

/** The settings the user saved per unit. */
class OrmUnitSettingsStore {
  private val settings = HashMap<Pair<String, String>, OrmUnitSettings>()

  operator fun get(unit: OrmUnit): OrmUnitSettings? = settings[unit.framework.name to unit.name]

  fun getOrCreate(unit: OrmUnit): OrmUnitSettings = settings.getOrPut(unit.framework.name to unit.name) { OrmUnitSettings() }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): OrmUnitSettingsStore = project.getService(OrmUnitSettingsStore::class.java)
  }
}
