// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.action

import com.intellij.jpa.jpb.model.orm.ep.OrmSearcher
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiClass
import org.jetbrains.jps.model.java.JavaResourceRootType

object StructureKeys {
  @JvmField val ORM_UNIT = DataKey.create<OrmUnit>("jpa.ormUnit")
  @JvmField val ORM_FRAMEWORK = DataKey.create<OrmFramework>("jpa.ormFramework")
  @JvmField val STRUCTURE_NODE = DataKey.create<Any>("jpa.structureNode")
}

/** The selected entities and entity classes; with [psiElementOnly] or no selection, the PSI element's. */
fun getActionOrmEntities(e: AnActionEvent, frameworks: Collection<OrmFramework>, psiElementOnly: Boolean = false): List<OrmEntity> {
  val items = e.getData(PlatformCoreDataKeys.SELECTED_ITEMS)?.takeUnless { psiElementOnly }?.toList() ?: listOfNotNull(e.getData(CommonDataKeys.PSI_ELEMENT))
  return items.mapNotNull { it as? OrmEntity ?: (it as? PsiClass)?.let { c -> frameworks.firstNotNullOfOrNull { f -> OrmSearcher.findForFramework(f)?.findEntityForClass(c) } } }
}

fun isEntitiesSelectedInTree(e: AnActionEvent): Boolean = e.getData(PlatformCoreDataKeys.SELECTED_ITEMS)?.let { it.isNotEmpty() && it.all { i -> i is OrmEntity } } == true

fun isUnderSourceRootOfType(e: AnActionEvent, vararg types: JavaResourceRootType): Boolean {
  val dir = LangDataKeys.IDE_VIEW.getData(e.dataContext)?.directories?.firstOrNull()?.virtualFile ?: return false
  val module = ModuleUtilCore.findModuleForFile(dir, e.project ?: return false) ?: return false
  return types.any { "${dir.path}/".startsWith("${module.dir.path}/${it.relativePath}/") }
}
