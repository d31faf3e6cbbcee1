/*
 * Checks the lines the Spring Data usage collector writes to the stub event log. They carry group
 * spring.data at version 3, a known parent repository such as CrudRepository kept as it is, an
 * unlisted one logged as Other, and the language as given, null included.
 */
package com.intellij.spring.data

import com.intellij.internal.statistic.eventLog.FeatureUsageLogger
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SpringDataFeatureUsagesCollectorTest {
  @Test
  fun `logs the parent repository, Other when unlisted, and the language`() {
    val project = Project(".")
    // The log is one shared list, so it is cleared to compare only this test's lines.
    FeatureUsageLogger.events.clear()
    SpringDataFeatureUsagesCollector.repositoryGeneratedEventFromCompletion(project, "org.springframework.data.repository.CrudRepository", "JAVA")
    SpringDataFeatureUsagesCollector.repositoryGeneratedEventFromCompletion(project, "a.MyRepository", "kotlin")
    SpringDataFeatureUsagesCollector.repositoryMethodGeneratedFromCompletion(project, null)
    assertEquals(listOf(
      "spring.data v3 repository.created.from.completion {parent_repository_class=org.springframework.data.repository.CrudRepository, lang=JAVA}",
      "spring.data v3 repository.created.from.completion {parent_repository_class=Other, lang=kotlin}",
      "spring.data v3 repository.method.created.from.completion {lang=null}"), FeatureUsageLogger.events)
  }
}
