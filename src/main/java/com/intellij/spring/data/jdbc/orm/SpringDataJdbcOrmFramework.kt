/*
 * Declares the Spring Data JDBC ORM framework as a singleton descriptor. It supplies the localized
 * display name, the Java and Kotlin languages, the relational database types, the supported
 * mapping features, the Spring Data icon and entity naming postfixes.
 */
package com.intellij.spring.data.jdbc.orm

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.jpa.jpb.model.orm.model.SpringDataOrmFramework
import com.intellij.spring.SpringApiIcons
import com.intellij.spring.data.utils.SpringDataBundle

/**
 * Composite ids are limited to the embedded kind, and enum types and version annotations are
 * reported as unsupported.
 */
object SpringDataJdbcOrmFramework
    : OrmFramework(
  SpringDataBundle.message("spring.data.jdbc.orm.framework.name"),
  setOf("JAVA", "kotlin"),
  DbType.RELATIONAL_DB_TYPES,
  MappingFeatures(
    supportsAutoDetection = true,
    supportsEnumTypes = false,
    supportsVersionAnnotation = false,
    supportedCompositeIdTypes = setOf(CompositeIdType.EMBEDDED),
    hasOptionalRelationships = true,
    entityHavingJoinTableRequired = false,
    simpleTypesAutodetected = true),
  SpringApiIcons.SpringData,
  Naming(SpringDataBundle.message("spring.data.jdbc.entities"),
         singlePostfix = "Single",
         collectionPostfix = "Set")
), SpringDataOrmFramework
