/*
 * Decides which classes are Spring Data JDBC entities and builds ORM entities for them. A class
 * qualifies when its module's unit settings list it by name or package, when it is a JAM Table
 * element, or when it is a JDBC repository domain class that JPA does not already claim. Entities
 * for explicit classes are cached per PsiClass, while settings-listed classes get a new
 * SpringDataJdbcOrmEntity on each lookup. Table-name and embedded-owner lookups scan the units
 * that OrmUnitsProvider gives for this framework, so they only see entities those units expose.
 */
package com.intellij.spring.data.jdbc.orm

import com.intellij.jam.JamService
import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.jpa.jpb.model.orm.ep.AbstractOrmSearcher
import com.intellij.jpa.jpb.model.orm.ep.OrmMappingProvider
import com.intellij.jpa.jpb.model.orm.ep.OrmSearcher
import com.intellij.jpa.jpb.model.orm.ep.OrmUnitsProvider
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.jpa.jpb.model.util.module
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.AnnotatedElementsSearch
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.spring.data.jdbc.getSpringDataJbcRepositoriesDomainClassFqns
import com.intellij.spring.data.jdbc.jam.SpringDataJdbcTable
import com.intellij.spring.data.jdbc.orm.model.SpringDataJdbcOrmEntity
import com.intellij.spring.data.jdbc.orm.model.SpringDataJdbcOrmUnit
import com.intellij.spring.data.utils.SpringDataOrmUtil

class SpringDataJdbcOrmSearcher : AbstractOrmSearcher(), AbstractSpringDataJdbcOrmProvider {

  override fun isEntity(psiClass: PsiClass): Boolean = isExplicitEntity(psiClass) || isInSettings(psiClass)

  /**
   * Settings take priority: a listed class gets a new, uncached entity even if it is also a Table
   * element. Otherwise only explicit entities get the cached one.
   */
  override fun findEntityForClass(psiClass: PsiClass): OrmEntity? {
    if (isInSettings(psiClass)) {
      return SpringDataJdbcOrmEntity(psiClass)
    }
    else if (!isExplicitEntity(psiClass)) {
      return null
    }

    return psiClass.getCachedEntity()
  }

  /**
   * A package match needs the trailing dot, so package com.a matches com.a.User and com.a.sub.User
   * but not com.ab.User. The result is false for classes without a qualified name, classes without
   * a module, and modules without unit settings.
   */
  protected fun isInSettings(psiClass: PsiClass): Boolean {
    val fqn = psiClass.qualifiedName ?: return false
    val module = psiClass.module() ?: return false
    val ormUnit = SpringDataJdbcOrmUnit(module)
    val unitSettings = ormUnit.getUnitSettings() ?: return false

    return unitSettings.entities.contains(fqn) || unitSettings.packages.any { fqn.startsWith("$it.") }
  }

  /**
   * An embedded class reuses the same cached entity as explicit entities, and no entity check is
   * applied first.
   */
  override fun findOrCreateEmbeddedEntity(psiClass: PsiClass): OrmEntity? {
    return psiClass.getCachedEntity()
  }

  /**
   * Every attribute of every entity in all units is scanned for embedded attributes whose type is
   * this entity's class. The LinkedHashMap keeps discovery order, and an owner with several such
   * attributes keeps only the last one found.
   */
  override fun findEmbeddedEntityOwner(ormEntity: OrmEntity): Map<OrmEntity, OrmEntityAttribute> {
    val result = LinkedHashMap<OrmEntity, OrmEntityAttribute>()

    val psiPointer = ormEntity.classPsiPointer ?: return emptyMap()
    val psiClass = psiPointer.element as? PsiClass ?: return emptyMap()

    val entityFqn = Fqn.ofClass(psiClass) ?: return emptyMap()

    val project = ormEntity.classPsiPointer?.project ?: return emptyMap()
    val units = OrmUnitsProvider.getForFramework(framework).getUnits(project)

    units.forEach { ormUnit ->
      ormUnit.entities.forEach { entity ->
        entity.attributes
          .filter { it.isEmbedded }
          .filter { it.typeFqn == entityFqn }
          .forEach { result[entity] = it }
      }
    }


    return result
  }


  override fun findEntityForFqn(fqn: Fqn, project: Project, module: Module?): OrmEntity? {
    // A module scope is used when a module is given, otherwise the project scope, so classes found
    // only in libraries resolve to null here.
    val searchScope = (module?.let { GlobalSearchScope.moduleScope(it) } ?: GlobalSearchScope.projectScope(project))

    val psiClass = JavaPsiFacade.getInstance(project).findClass(fqn.externalFullName, searchScope) ?: return null

    return findEntityForClass(psiClass)
  }

  /**
   * Table names are compared ignoring case, so "USERS" matches an entity mapped to "users". The
   * first match across all units wins.
   */
  override fun findEntityByTableName(project: Project, tableName: String): OrmEntity? {
    val mapping = OrmMappingProvider.getForFramework(framework)
    return OrmUnitsProvider.getForFramework(framework)
      .getUnits(project)
      .flatMap { it.entities }
      .find { tableName.equals(mapping.getTableName(it), true) }
  }

  /**
   * If the Table annotation class is absent from the whole classpath, this returns false at once
   * without asking the base implementation.
   */
  override fun hasAnyEntity(project: Project, module: Module?): Boolean {
    val tableClass = JavaPsiFacade.getInstance(project)
                       .findClass("org.springframework.data.relational.core.mapping.Table",
                                  GlobalSearchScope.allScope(project))
                     ?: return false

    val searchScope = module?.let { GlobalSearchScope.moduleScope(it) } ?: GlobalSearchScope.projectScope(project)

    val query = AnnotatedElementsSearch.searchPsiClasses(tableClass, searchScope)

    // One annotated class in scope is enough; otherwise the base implementation decides.
    if (query.any()) return true


    return super.hasAnyEntity(project, module)
  }

  /**
   * Only classes registered as JAM Table elements in the scope are returned, so settings-listed
   * and repository-derived entities are left out. Only the mapping to PSI classes is lazy.
   */
  fun findEntityClasses(project: Project, scope: GlobalSearchScope): Sequence<PsiClass> {

    return JamService.getJamService(project)
      .getJamClassElements(SpringDataJdbcTable.META, "org.springframework.data.relational.core.mapping.Table", scope)
      .asSequence()
      .map { it.psiElement }

  }

  override fun findAssociatedDataSourceId(ormUnit: OrmUnit): String? = SpringDataOrmUtil.getAssociatedDataSourceIds(ormUnit)
  /**
   * An entity resolves through a unit built from its class's module. Only entities whose pointer,
   * element or module cannot be resolved fall back to the base implementation.
   */
  override fun findAssociatedDataSourceId(ormEntity: OrmEntity): String? {
    ormEntity.classPsiPointer?.element?.module()?.let {
      return findAssociatedDataSourceId(SpringDataJdbcOrmUnit(it))
    }

    return super.findAssociatedDataSourceId(ormEntity)
  }


  /**
   * The order matters: a Table element is an entity even if JPA also treats it as one, and the JPA
   * exclusion only suppresses the repository-domain-class fallback.
   */
  private fun isExplicitEntity(psiClass: PsiClass): Boolean {
    val project = psiClass.project

    if (SpringDataJdbcTable.META.getJamElement(psiClass) != null) {
      return true
    }

    // JPA entities are excluded
    val ormSearcher = OrmSearcher.findForFramework(JpaOrmFramework)
    if (ormSearcher?.isEntity(psiClass) == true) return false

    // find classes used to declare repositories
    val repositoryDomainClassFqns = getSpringDataJbcRepositoriesDomainClassFqns(project)

    return (psiClass.qualifiedName in repositoryDomainClassFqns)

  }

  /**
   * CachedValuesManager builds the entity once per class and uses the class itself as the
   * dependency. Repeated lookups return the same instance until that dependency changes.
   */
  private fun PsiClass.getCachedEntity(): OrmEntity {
    val psiClass = this
    return CachedValuesManager.getCachedValue(this) {
      val entity = SpringDataJdbcOrmEntity(psiClass)
      CachedValueProvider.Result.create(entity, psiClass)
    }
  }
}
