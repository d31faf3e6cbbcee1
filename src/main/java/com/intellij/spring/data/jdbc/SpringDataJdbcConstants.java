/*
 * Holds the fully qualified names of Spring Data JDBC, relational mapping and common Spring Data
 * annotations and types as string constants, so other code can match them by name.
 */
package com.intellij.spring.data.jdbc;

import org.jetbrains.annotations.NonNls;

public interface SpringDataJdbcConstants {
  @NonNls String ENABLE_JDBC_REPOSITORIES = "org.springframework.data.jdbc.repository.config.EnableJdbcRepositories";

  @NonNls String TABLE = "org.springframework.data.relational.core.mapping.Table";
  @NonNls String COLUMN = "org.springframework.data.relational.core.mapping.Column";
  @NonNls String EMBEDDED = "org.springframework.data.relational.core.mapping.Embedded";
  /**
   * Nested annotation names use a dot between the outer and inner names, the canonical form rather
   * than the binary form with a dollar sign.
   */
  @NonNls String EMBEDDED_EMPTY = "org.springframework.data.relational.core.mapping.Embedded.Empty";
  @NonNls String EMBEDDED_NULLABLE = "org.springframework.data.relational.core.mapping.Embedded.Nullable";
  /**
   * Groups the plain embedded annotation with its two nested variants so a single check can match
   * any of them.
   */
  @NonNls String[] EMBEDDED_ANNOTATIONS = {EMBEDDED, EMBEDDED_EMPTY, EMBEDDED_NULLABLE};
  @NonNls String MAPPED_COLLECTION = "org.springframework.data.relational.core.mapping.MappedCollection";
  @NonNls String READING_CONVERTER = "org.springframework.data.convert.ReadingConverter";
  @NonNls String WRITING_CONVERTER = "org.springframework.data.convert.WritingConverter";
  @NonNls String ID = "org.springframework.data.annotation.Id";
  @NonNls String TRANSIENT = "org.springframework.data.annotation.Transient";

  /**
   * Unlike most entries here, this names a type rather than an annotation.
   */
  @NonNls String AGGREGATE_REFERENCE = "org.springframework.data.jdbc.core.mapping.AggregateReference";
  @NonNls String QUERY = "org.springframework.data.jdbc.repository.query.Query";
}
