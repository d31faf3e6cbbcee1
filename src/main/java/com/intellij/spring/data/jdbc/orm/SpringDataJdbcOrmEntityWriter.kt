/*
 * Builds Spring Data JDBC entity classes and their fields from the ORM entity model, writing them
 * to PSI through a language-specific PojoBeanWriter. createEntity and createEmbeddedEntity
 * assemble a pojoBean model and pick a PojoBeanConfiguration before writing a new class, while
 * addAttributes inserts fields into an existing class inside one write command. Every attribute
 * becomes a field model through createDocAttribute, which chooses its type and its @Id, @Column,
 * @Embedded, @MappedCollection or AggregateReference form. annotationColumn consults the shared
 * naming strategy so that @Column is only written when the column name is not the one the strategy
 * derives.
 */
package com.intellij.spring.data.jdbc.orm

import com.intellij.jpa.jpb.model.core.msg.JpaModelBundle
import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.jpa.jpb.model.liquibase.ns.CamelCaseToUnderscoresNamingStrategy
import com.intellij.jpa.jpb.model.model.Datatypes
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.model.EntityAttributeModel
import com.intellij.jpa.jpb.model.model.EntityModel
import com.intellij.jpa.jpb.model.model.SourceLanguage
import com.intellij.jpa.jpb.model.orm.ep.OrmEntityWriter
import com.intellij.jpa.jpb.model.psibuilder.common.PsiMemberInsertionPlace
import com.intellij.jpa.jpb.model.psibuilder.pojobean.PojoBeanAttributeModel
import com.intellij.jpa.jpb.model.psibuilder.pojobean.PojoBeanConfiguration
import com.intellij.jpa.jpb.model.psibuilder.pojobean.PojoBeanWriter
import com.intellij.jpa.jpb.model.psibuilder.pojobean.annotation
import com.intellij.jpa.jpb.model.psibuilder.pojobean.attribute
import com.intellij.jpa.jpb.model.psibuilder.pojobean.field
import com.intellij.jpa.jpb.model.psibuilder.pojobean.parent
import com.intellij.jpa.jpb.model.psibuilder.pojobean.pojoBean
import com.intellij.jpa.jpb.model.util.OrmUtil
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.util.ClassUtil

class SpringDataJdbcOrmEntityWriter: AbstractSpringDataJdbcOrmProvider, OrmEntityWriter {
    private val namingStrategy = CamelCaseToUnderscoresNamingStrategy

    /**
     * Creates the enum classes that the new attributes need, then writes a class for each embedded
     * attribute whose type is an EntityModel and which has no existing file named ClassName.ext in
     * the target directory.
     */
    override suspend fun createDatatypeObjects(newAttributeModels: List<EntityAttributeModel>, entityModels: List<EntityModel>, targetDirectory: PsiDirectory, language: SourceLanguage) {
        newAttributeModels.forEach { attributeModel ->
            OrmUtil.createEnumClassIfNeeded(attributeModel, targetDirectory, language)

            if (attributeModel.isEmbedded) {
                // An embedded attribute whose type is not an EntityModel is skipped, because there
                // is no model to generate from.
                val embeddedModel = ((attributeModel.type as? EntityModel) ?: return@forEach)

                // the embeddable class already exists
                readAction { targetDirectory.findFile("${embeddedModel.className}.${language.ext}") }?.let { return@forEach }
                createEmbeddedEntity(embeddedModel, targetDirectory, language)
            }
        }
    }

    override suspend fun createEntity(
        entityModel: EntityModel,
        targetDirectory: PsiDirectory,
        language: SourceLanguage,
        allowTodoComments: Boolean
    ): List<PsiFile> {
        // A language without a registered writer fails here, before any model is built.
        val pojoBeanWriter = PojoBeanWriter.getInstance(targetDirectory.project, language.language)
            ?: throw UnsupportedOperationException("Cannot create entity for $language")

        // @Table is added only for persistent entities, and its schema attribute only when a
        // schema is set.
        val model = pojoBean(entityModel.packageName, entityModel.className) {
            if (entityModel.isPersistentEntity) {
                annotation("org.springframework.data.relational.core.mapping.Table") {
                    attribute("name", entityModel.table)
                    entityModel.schema?.also { attribute("schema", it) }
                }
            }

            entityModel.parent?.also {
                parent(this@pojoBean, Fqn.ofFullName(it.fqn))
            }

            entityModel.attributes.forEach { attribute ->
                attributes.add(entityModel.createDocAttribute(attribute))
            }
        }

        // Prefers the configuration guessed from the entity's context class when its pointer still
        // resolves, otherwise guesses from the target directory; both need PSI reads, hence the
        // read action.
        val pojoConfiguration = readAction {
            (entityModel.contextPsiClassPointer?.element?.let { PojoBeanConfiguration.guessForPsiClass(it) }
                ?: OrmUtil.guessPojoBeanConfiguration(targetDirectory, SpringDataJdbcOrmFramework))
        }.let {
            //record does not have setters
            if (entityModel.idAttributeOrNull?.isEmbedded == true && !it.isRecord) {
                // A non-record with an embedded id gets a copy of the configuration without the
                // all-args constructor but keeping the class annotations.
                PojoBeanConfiguration.copyFrom(it, withAllArgsConstructor = false, withClassAnnotations = true)
            }
            else it
        }

        // Only the single entity file is written, so the list always has one element.
        return listOf(pojoBeanWriter.writeModelToPsi(pojoConfiguration, model, targetDirectory))
    }

    override suspend fun addAttributes(
        entity: Entity,
        entityClass: PsiClass,
        attributes: List<EntityAttribute>,
        insertionPlace: PsiMemberInsertionPlace?
    ) {
        val pojoBeanWriter = PojoBeanWriter.getInstance(entityClass)!!

        // Every PSI read is done in read actions before the write command, so the write block only
        // mutates.
        val configuration = readAction { PojoBeanConfiguration.guessForPsiClass(entityClass) }
        val attributesModels = readAction { attributes.map { entity.createDocAttribute(it) } }
        val project = readAction { entityClass.project }
        // All attributes are added under one named write command, making the whole insertion a
        // single undoable step.
        project.writeCommandAction(
            JpaModelBundle.message("EntityCreator.write.command.create"),
        ) {
            attributesModels.forEach { attribute ->
                pojoBeanWriter.addAttribute(configuration, entityClass, attribute, insertionPlace)
            }
        }
    }

    private suspend fun createEmbeddedEntity(entityModel: EntityModel, targetDirectory: PsiDirectory, language: SourceLanguage) {
        entityModel.attributes.forEach {
            // Attributes that are not EntityAttributeModel skip enum creation but are still
            // written as fields below.
            val attributeModel = it as? EntityAttributeModel ?: return@forEach
            OrmUtil.createEnumClassIfNeeded(attributeModel, targetDirectory, language)
        }

        val pojoBeanWriter = PojoBeanWriter.getInstance(targetDirectory.project, language.language)!!

        // Embedded classes get no @Table or parent, only their attribute fields.
        val model = pojoBean(entityModel.packageName, entityModel.className) {
            entityModel.attributes.forEach { attribute ->
                attributes.add(entityModel.createDocAttribute(attribute))
            }
        }

        // There is no context class here, so the configuration is always guessed from the
        // directory.
        val pojoConfiguration = readAction { OrmUtil.guessPojoBeanConfiguration(targetDirectory, SpringDataJdbcOrmFramework) }

        pojoBeanWriter.writeModelToPsi(pojoConfiguration, model, targetDirectory)
    }

    private fun Entity.createDocAttribute(attributeModel: EntityAttribute): PojoBeanAttributeModel {
        // With a collection type the element type becomes its type parameter, e.g. a List
        // collection of com.x.Pet gives List<com.x.Pet>.
        val type = if (attributeModel.collectionType != null) {
            Fqn(
                className = attributeModel.collectionType!!.className,
                packageName = attributeModel.collectionType!!.packageName,
                typeParameters = listOf(Fqn.ofFullName(attributeModel.type.fqn))
            )
        } else Fqn.ofFullName(attributeModel.type.fqn)

        // A to-one relation with its own column or with several join columns is mapped as an
        // AggregateReference instead of a nested entity.
        if ((attributeModel.cardinality == EntityAttribute.Cardinality.MANY_TO_ONE ||
             attributeModel.cardinality == EntityAttribute.Cardinality.ONE_TO_ONE) &&
            (attributeModel.column != null || attributeModel.joinColumns.size > 1)) {

            // Uses the type of the target's first id attribute, and falls back to String when the
            // target is not an Entity, has no id, or its name cannot be parsed.
            val idType = ((attributeModel.type as? Entity)?.idAttributes?.firstOrNull()?.type?.fqn)
                ?.let { Fqn.ofFullName(it) ?: Fqn.STRING }
                ?: Fqn.STRING

            // For example, a target Owner with a Long id gives AggregateReference<Owner, Long>.
            val aggregateReferenceType = Fqn(
                ClassUtil.extractClassName("org.springframework.data.jdbc.core.mapping.AggregateReference"),
                ClassUtil.extractPackageName("org.springframework.data.jdbc.core.mapping.AggregateReference"),
                listOf(
                    type,
                    idType
                )
            )
            return field(attributeModel.name, aggregateReferenceType) {
                // Several join columns cannot be described by a single @Column name, so none is
                // added.
                if (attributeModel.joinColumns.size > 1) return@field
                annotationColumn(this, attributeModel)
            }
        }

        return field(attributeModel.name, type) {
            // An id field gets @Id, plus Embedded.Nullable for an embedded id or a possible
            // @Column otherwise.
            if (attributeModel.isId) {
                annotation("org.springframework.data.annotation.Id")
                if (attributeModel.isEmbedded) {
                    annotation("org.springframework.data.relational.core.mapping.Embedded.Nullable")
                } else {
                    annotationColumn(this, attributeModel)
                }
            } else if (attributeModel.cardinality != null) {
                // A relation with no mappedBy, join columns or column gets no @MappedCollection,
                // only the column check.
                if (attributeModel.mappedBy.isNullOrEmpty() && attributeModel.joinColumns.isNullOrEmpty() && attributeModel.column.isNullOrEmpty()) {
                    //todo check if we need to add this
                    return@field annotationColumn(this, attributeModel)
                }

                annotation("org.springframework.data.relational.core.mapping.MappedCollection") {
                    // If the target is not an Entity, @MappedCollection is kept but without
                    // attributes.
                    val targetEntity = attributeModel.type as? Entity ?: return@annotation

                    //no idColumn when the owning entity has an embedded id
                    val parentEntity = this@createDocAttribute
                    // idColumn comes from the target attribute named by mappedBy, else from the
                    // first join column key, else from the attribute's own column; it is omitted
                    // when the owning entity's id is embedded.
                    val idColumn = if (parentEntity.idAttributeOrNull?.isEmbedded == true) {
                        null
                    } else if (!attributeModel.mappedBy.isNullOrEmpty()) {
                        targetEntity.attributes.firstOrNull { it.name == attributeModel.mappedBy }?.column
                    } else {
                        attributeModel.joinColumns.keys.firstOrNull() ?: attributeModel.column
                    }
                    idColumn?.also {
                        attribute("idColumn", it)
                    }

                    // keyColumn applies only to List and Map collections and takes the column of
                    // the target's first id attribute.
                    if (attributeModel.collectionType == Datatypes.CollectionDatatype.List || attributeModel.collectionType == Datatypes.CollectionDatatype.Map) {
                        val keyColumn = targetEntity.idAttributes.firstOrNull()?.column
                        keyColumn?.also {
                            attribute("keyColumn", it)
                        }
                    }
                }
            } else if (attributeModel.isEmbedded) {
                // A non-id embedded value gets @Embedded with no attributes.
                annotation("org.springframework.data.relational.core.mapping.Embedded")
            } else {
                annotationColumn(this, attributeModel)
            }
        }
    }

    private fun annotationColumn(pojoBeanAttributeModel: PojoBeanAttributeModel, attributeModel: EntityAttribute) {
        // When the strategy reports that the column matches the attribute name, the annotation is
        // left out entirely.
        if (namingStrategy.compareLogicalWithPhysicalColumnNames(attributeModel.name, attributeModel.column)) return

        pojoBeanAttributeModel.annotation("org.springframework.data.relational.core.mapping.Column") {
            // A null attribute name writes the column as the annotation's default value; with no
            // column the annotation has no attribute.
            attributeModel.column?.also { attribute(null, it) }
        }
    }
}
