// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.action.creation

import com.intellij.jpa.jpb.model.core.model.datastore.RdbmsDataStore
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName

/** Reads the model's context from an action event; the model answers for global places, plug-ins (the database view) add theirs. */
interface EventDataProviderEP {
  fun getRdbmsDataStore(e: AnActionEvent): RdbmsDataStore? = null

  fun isGlobalActionPlace(e: AnActionEvent): Boolean = false

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<EventDataProviderEP>("com.intellij.jpa.jpb.model.eventDataProvider")

    /** The model's own answer and the plug-ins'. */
    @JvmField
    val AGGREGATOR: EventDataProviderEP = Aggregator { listOf(DefaultEventDataProvider) + EP_NAME.extensionList }

    /** The plug-ins' answers only. */
    @JvmField
    val AGGREGATOR_NOT_DEFAULT: EventDataProviderEP = Aggregator { EP_NAME.extensionList }
  }
}

private object DefaultEventDataProvider : EventDataProviderEP {
  override fun isGlobalActionPlace(e: AnActionEvent) = e.place in setOf("MainMenu", "MainToolbar", "keyboard shortcut")
}

private class Aggregator(private val providers: () -> List<EventDataProviderEP>) : EventDataProviderEP {
  override fun getRdbmsDataStore(e: AnActionEvent) = providers().firstNotNullOfOrNull { it.getRdbmsDataStore(e) }

  override fun isGlobalActionPlace(e: AnActionEvent) = providers().any { it.isGlobalActionPlace(e) }
}
