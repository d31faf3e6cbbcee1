// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.orm.jpa

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.jpa.jpb.model.liquibase.ns.CamelCaseToUnderscoresNamingStrategy
import com.intellij.jpa.jpb.model.orm.ep.AbstractOrmSearcher
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiModifierListOwner
import com.intellij.psi.SmartPsiElementPointer
import javax.swing.ImageIcon

object JpaOrmFramework : OrmFramework(
  "JPA", setOf("JAVA", "kotlin"), DbType.RELATIONAL_DB_TYPES,
  MappingFeatures(true, true, true, setOf(CompositeIdType.EMBEDDED), false, true, false),
  ImageIcon(), Naming("JPA entities", "", "s"))

/** JPA entities: classes annotated `@Entity` (jakarta or javax). */
class JpaOrmSearcher : AbstractOrmSearcher() {
  override val framework: OrmFramework get() = JpaOrmFramework

  override fun isEntity(psiClass: PsiClass): Boolean = psiClass.jpa("Entity") != null

  override fun findEntityForClass(psiClass: PsiClass): OrmEntity? = if (isEntity(psiClass)) JpaOrmEntity(psiClass) else null
}

/** Its persistent fields: `@Id`, `@Embedded`/`@EmbeddedId`, the `@Column` name or the field name in snake case. */
class JpaOrmEntity(psiClass: PsiClass) : OrmEntity() {
  override val classPsiPointer = SmartPsiElementPointer(psiClass)
  override val attributes: List<OrmEntityAttribute> = psiClass.fields
    .filter { !it.hasModifierProperty("static") && !it.hasModifierProperty("transient") && it.jpa("Transient") == null }
    .map { field ->
      OrmEntityAttribute(field.name, Fqn.ofFullName(field.type.canonicalText.substringBefore('<')), field.jpa("Id") != null || field.jpa("EmbeddedId") != null,
                         field.jpa("Embedded") != null || field.jpa("EmbeddedId") != null,
                         field.jpa("Column")?.findAttributeValue("name") ?: CamelCaseToUnderscoresNamingStrategy.toPhysicalName(field.name))
    }
}

private fun PsiModifierListOwner.jpa(name: String) = getAnnotation("jakarta.persistence.$name") ?: getAnnotation("javax.persistence.$name")
