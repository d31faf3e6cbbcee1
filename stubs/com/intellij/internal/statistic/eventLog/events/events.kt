// Stand-in for the usage statistics of the host editor: only what this project calls.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.FeatureUsageLogger
import com.intellij.openapi.project.Project

abstract class EventField<T>(val name: String) {
  fun with(data: T) = EventPair(this, data)
}

class EventPair<T>(val field: EventField<T>, val data: T)

open class StringEventField(name: String) : EventField<String?>(name) {
  /** The values the log accepts; the stand-in log keeps what it is given. */
  class ValidatedByAllowedValues(name: String, allowedValues: List<String>) : StringEventField(name)
}

object EventFields {
  @JvmField
  val LanguageById: EventField<String?> = StringEventField("lang")
}

class VarargEventId(private val group: EventLogGroup, private val eventId: String) {
  fun log(project: Project?, vararg pairs: EventPair<*>) = FeatureUsageLogger.log(group, eventId, pairs.associate { it.field.name to it.data })
}

class EventId1<T>(private val group: EventLogGroup, private val eventId: String, private val field: EventField<T>) {
  fun log(project: Project?, value: T) = FeatureUsageLogger.log(group, eventId, mapOf(field.name to value))
}
