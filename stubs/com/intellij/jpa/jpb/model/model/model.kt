// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.model

import com.intellij.psi.PsiClass
import com.intellij.psi.SmartPsiElementPointer

interface Datatype {
  val fqn: String
}

object Datatypes {
  class BasicDatatype(override val fqn: String) : Datatype

  class EnumDatatype(override val fqn: String, val values: List<String>) : Datatype

  enum class CollectionDatatype(val className: String, val packageName: String) {
    List("List", "java.util"), Set("Set", "java.util"), Map("Map", "java.util")
  }
}

enum class SourceLanguage(val ext: String, val language: String) {
  JAVA("java", "JAVA"), KOTLIN("kt", "kotlin")
}

interface EntityAttribute {
  val name: String
  val type: Datatype
  val isId: Boolean
  val isEmbedded: Boolean
  val column: String?
  val cardinality: Cardinality?
  val collectionType: Datatypes.CollectionDatatype?
  /** Join column names to the referenced column names. */
  val joinColumns: Map<String, String>
  val mappedBy: String?

  enum class Cardinality { ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY }
}

class EntityAttributeModel(
  override val name: String,
  override val type: Datatype,
  override val isId: Boolean = false,
  override val isEmbedded: Boolean = false,
  override val column: String? = null,
  override val cardinality: EntityAttribute.Cardinality? = null,
  override val collectionType: Datatypes.CollectionDatatype? = null,
  override val joinColumns: Map<String, String> = emptyMap(),
  override val mappedBy: String? = null,
) : EntityAttribute

interface Entity : Datatype {
  val attributes: List<EntityAttribute>
  val idAttributes: List<EntityAttribute> get() = attributes.filter { it.isId }
  val idAttributeOrNull: EntityAttribute? get() = idAttributes.singleOrNull()
}

/** An entity or embeddable the tools are about to write. */
class EntityModel(
  val packageName: String,
  val className: String,
  val table: String,
  val schema: String? = null,
  val isPersistentEntity: Boolean = true,
  val parent: Datatype? = null,
  val contextPsiClassPointer: SmartPsiElementPointer<PsiClass>? = null,
  override val attributes: MutableList<EntityAttribute> = mutableListOf(),
) : Entity {
  override val fqn: String get() = if (packageName.isEmpty()) className else "$packageName.$className"
}
