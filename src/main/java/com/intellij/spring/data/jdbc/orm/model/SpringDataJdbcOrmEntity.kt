/*
 * Builds an ORM entity model from a class's fields. Each persistent field becomes one attribute,
 * carrying its name, target type, id and embedded flags, and column name.
 */
package com.intellij.spring.data.jdbc.orm.model

import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.jpa.jpb.model.liquibase.ns.CamelCaseToUnderscoresNamingStrategy
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.psi.PsiClass
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.spring.data.jdbc.SpringDataJdbcConstants

/**
 * Its attributes are the persistent fields: `@Transient`, static and transient ones are left out. A reference or collection
 * attribute is typed by the class it refers to; a mapped collection's column is its `idColumn`.
 */
class SpringDataJdbcOrmEntity(psiClass: PsiClass) : OrmEntity() {
  override val classPsiPointer = SmartPsiElementPointer(psiClass)

  override val attributes: List<OrmEntityAttribute> = psiClass.fields
    .filter { !it.hasModifierProperty("static") && !it.hasModifierProperty("transient") && !it.hasAnnotation(SpringDataJdbcConstants.TRANSIENT) }
    .map { field ->
      val type = field.type
      // When the type's text starts with AGGREGATE_REFERENCE, the target is its first type
      // argument. Otherwise it is the last type argument, such as V of Map<K, V> or E of List<E>.
      // A type without arguments is its own target.
      val target = if (type.canonicalText.startsWith(SpringDataJdbcConstants.AGGREGATE_REFERENCE)) type.parameters.first() else type.parameters.lastOrNull() ?: type
      val embedded = SpringDataJdbcConstants.EMBEDDED_ANNOTATIONS.any { field.hasAnnotation(it) }
      // The column comes from the COLUMN annotation's value, then from MAPPED_COLLECTION's
      // idColumn. Failing both, a non-embedded field gets its name converted from camel case to
      // underscores. An embedded field with neither annotation gets no column.
      val column = field.getAnnotation(SpringDataJdbcConstants.COLUMN)?.findAttributeValue(null)
                   ?: field.getAnnotation(SpringDataJdbcConstants.MAPPED_COLLECTION)?.findAttributeValue("idColumn")
                   ?: if (embedded) null else CamelCaseToUnderscoresNamingStrategy.toPhysicalName(field.name)
      // Generic arguments are cut from the target's text before it becomes an Fqn.
      OrmEntityAttribute(field.name, Fqn.ofFullName(target.canonicalText.substringBefore('<')), field.hasAnnotation(SpringDataJdbcConstants.ID), embedded, column)
    }
}
