// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.util

import com.intellij.jpa.jpb.model.core.model.datastore.RdbmsDataStore
import com.intellij.jpa.jpb.model.model.Datatypes
import com.intellij.jpa.jpb.model.model.EntityAttributeModel
import com.intellij.jpa.jpb.model.model.SourceLanguage
import com.intellij.jpa.jpb.model.orm.ep.OrmSearcher
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.jpa.jpb.model.psibuilder.pojobean.PojoBeanConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import java.io.File
import java.util.Properties

object OrmUtil {
  /** Writes the enum class of an enum-typed attribute into [directory], unless a file of that name is there. */
  @JvmStatic
  fun createEnumClassIfNeeded(attributeModel: EntityAttributeModel, directory: PsiDirectory, language: SourceLanguage) {
    val enum = attributeModel.type as? Datatypes.EnumDatatype ?: return
    val name = enum.fqn.substringAfterLast('.')
    val file = File(directory.virtualFile.path, "$name.${language.ext}")
    if (file.exists()) return
    val packageName = enum.fqn.substringBeforeLast('.', "")
    val kotlin = language == SourceLanguage.KOTLIN
    val header = if (packageName.isEmpty()) "" else "package $packageName${if (kotlin) "" else ";"}\n\n"
    file.writeText(header + (if (kotlin) "enum class" else "public enum") + " $name {\n    ${enum.values.joinToString(", ")}\n}\n")
  }

  @JvmStatic
  fun guessPojoBeanConfiguration(directory: PsiDirectory, framework: OrmFramework) = PojoBeanConfiguration()

  @JvmStatic
  fun isAnyEntityInProject(project: Project): Boolean = OrmSearcher.EP_NAME.extensionList.any { it.hasAnyEntity(project, null) }

  @JvmStatic
  fun hasPersistentEntity(entities: Collection<OrmEntity>): Boolean = entities.isNotEmpty()

  /** The `spring.datasource.url` of the unit's module. */
  @JvmStatic
  fun getAssociatedDataStore(project: Project, unit: OrmUnit): RdbmsDataStore? {
    val file = unit.module.dir.findFileByRelativePath("src/main/resources/application.properties") ?: return null
    return Properties().apply { file.inputStream.use { load(it) } }.getProperty("spring.datasource.url")?.let { RdbmsDataStore(it) }
  }
}

fun module(element: PsiElement): Module? {
  val file = (element as? PsiDirectory)?.virtualFile ?: element.containingFile?.virtualFile ?: return null
  return ModuleUtilCore.findModuleForFile(file, element.project)
}

@JvmName("moduleOf")
fun PsiElement.module(): Module? = module(this)
