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

abstract class OrmFramework(
  val name: String,
  languages: Set<String>,
  dbTypes: Set<DbType>,
  mappingFeatures: MappingFeatures,
  icon: Icon,
  naming: Naming,
) {
  class MappingFeatures(
    supportsAutoDetection: Boolean,
    supportsEnumTypes: Boolean,
    supportsVersionAnnotation: Boolean,
    supportedCompositeIdTypes: Set<CompositeIdType>,
    hasOptionalRelationships: Boolean,
    entityHavingJoinTableRequired: Boolean,
    simpleTypesAutodetected: Boolean,
  )

  enum class CompositeIdType { EMBEDDED }

  class Naming(entities: String, singlePostfix: String, collectionPostfix: String)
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
      return AllClassesSearch.search(GlobalSearchScope.moduleScope(module), module.project).mapNotNull { searcher.findEntityForClass(it) }
    }
}

/** A unit's settings page: the classes and packages the user lists as entities, and the linked data source. */
class OrmUnitSettings {
  val entities: MutableSet<String> = linkedSetOf()
  val packages: MutableSet<String> = linkedSetOf()
  var dataSourceId: String? = null
}

class OrmUnitSettingsStore {
  private val settings = HashMap<Pair<String, String>, OrmUnitSettings>()

  operator fun get(unit: OrmUnit): OrmUnitSettings = settings.getOrPut(unit.framework.name to unit.name) { OrmUnitSettings() }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): OrmUnitSettingsStore = project.getService(OrmUnitSettingsStore::class.java)
  }
}
