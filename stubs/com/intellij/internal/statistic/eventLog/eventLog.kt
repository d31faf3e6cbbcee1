// Stand-in for the usage statistics of the host editor: only what this project calls.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import java.util.concurrent.CopyOnWriteArrayList

class EventLogGroup(val id: String, val version: Int, recorder: String, description: String?) {
  fun registerVarargEvent(eventId: String, description: String?, vararg fields: EventField<*>) = VarargEventId(this, eventId)

  fun <T> registerEvent(eventId: String, field: EventField<T>, description: String?) = EventId1(this, eventId, field)
}

/** The event log: keeps every event logged, one line each: group, event and its fields. */
object FeatureUsageLogger {
  val events: MutableList<String> = CopyOnWriteArrayList()

  /**
   * Only keeps the line in memory, where IntelliJ's logger records the event for sending.
   */
  fun log(group: EventLogGroup, eventId: String, data: Map<String, Any?>) {
    events += "${group.id} v${group.version} $eventId $data"
  }
}
