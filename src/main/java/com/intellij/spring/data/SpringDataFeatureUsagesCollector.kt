/*
 * Records statistics counter events for Spring Data code completion: one when a repository is
 * generated, carrying its parent repository class and language, and one when a derived repository
 * method is generated, carrying only the language. Both events are registered on GROUP, which the
 * statistics framework reads through getGroup. Callers only need to call the two public functions
 * with a project.
 */
package com.intellij.spring.data

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

object SpringDataFeatureUsagesCollector : CounterUsagesCollector() {
  /**
   * These are the parent repository types that may be reported by name. Lookup is by equality, so
   * their order does not matter.
   */
  private val BASE_REPOSITORY_CLASSES = listOf(
    "org.springframework.data.repository.reactive.RxJava3SortingRepository",
    "org.springframework.data.repository.Repository",
    "org.springframework.data.repository.ListCrudRepository",
    "org.springframework.data.repository.kotlin.CoroutineSortingRepository",
    "org.springframework.data.repository.kotlin.CoroutineCrudRepository",
    "org.springframework.data.jpa.repository.support.JpaRepositoryImplementation",
    "org.springframework.data.jpa.repository.JpaRepository",
    "org.springframework.data.repository.reactive.RxJava3CrudRepository",
    "org.springframework.data.repository.CrudRepository",
    "org.springframework.data.repository.PagingAndSortingRepository",
    "org.springframework.data.repository.ListPagingAndSortingRepository",
    "org.springframework.data.repository.reactive.ReactiveSortingRepository"
  )
  /**
   * Only the names in BASE_REPOSITORY_CLASSES and "Other" are allowed values for this field. Any
   * other class name must be mapped to "Other" before logging.
   */
  private val PARENT_REPOSITORY_CLASS = StringEventField.ValidatedByAllowedValues("parent_repository_class",
                                                                                  BASE_REPOSITORY_CLASSES + "Other")

  private val GROUP = EventLogGroup("spring.data", 3, "FUS", "Spring Data features usages")

  /**
   * This is a vararg event, so the parent class and the language are passed as separate
   * field/value pairs at log time. The method event below takes a single value instead.
   */
  private val NEW_REPOSITORY_CREATED_FROM_COMPLETION: VarargEventId = GROUP.registerVarargEvent("repository.created.from.completion",
                                                                                                "New repository was created from completion",
                                                                                                PARENT_REPOSITORY_CLASS,
                                                                                                EventFields.LanguageById
  )
  /**
   * This single-field event carries only the language id, and its String? type lets a null
   * language be logged.
   */
  private val NEW_REPOSITORY_METHOD_CREATED_FROM_COMPLETION: EventId1<String?> = GROUP.registerEvent("repository.method.created.from.completion",
                                                                                                    EventFields.LanguageById,
                                                                                                    "New repository derived method was created from completion")

  override fun getGroup(): EventLogGroup = GROUP

  /**
   * The parent name is mapped to an allowed value before logging, so the allowed-values field
   * never receives an unlisted class name.
   */
  fun repositoryGeneratedEventFromCompletion(project: Project, parentRepository: String?, language: String?) {
      // The match is exact and case-sensitive. For example,
      // "org.springframework.data.repository.CrudRepository" is kept, while a project's own base
      // interface, a simple name or null becomes "Other".
      val parentRepositoryClass: String = BASE_REPOSITORY_CLASSES.firstOrNull { it == parentRepository } ?: "Other"
      NEW_REPOSITORY_CREATED_FROM_COMPLETION.log(project,PARENT_REPOSITORY_CLASS.with(parentRepositoryClass), EventFields.LanguageById.with(language))
  }
  fun repositoryMethodGeneratedFromCompletion(project: Project, language: String?) {
    NEW_REPOSITORY_METHOD_CREATED_FROM_COMPLETION.log(project,
                                                      language)
  }

}
