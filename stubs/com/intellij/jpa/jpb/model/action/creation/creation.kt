// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.action.creation

import com.intellij.jpa.jpb.model.core.model.datastore.RdbmsDataStore
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName

interface EventDataProviderEP {
  fun getRdbmsDataStore(e: AnActionEvent): RdbmsDataStore? = null

  fun isGlobalActionPlace(e: AnActionEvent): Boolean = false

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<EventDataProviderEP>("com.intellij.jpa.jpb.model.eventDataProvider")

    /** The plug-ins' answers and the model's own global places. */
    @JvmField
    val AGGREGATOR: EventDataProviderEP = Aggregator(setOf("MainMenu", "MainToolbar"))

    @JvmField
    val AGGREGATOR_NOT_DEFAULT: EventDataProviderEP = Aggregator(emptySet())
  }
}

private class Aggregator(private val globalPlaces: Set<String>) : EventDataProviderEP {
  private val providers get() = EventDataProviderEP.EP_NAME.extensionList

  override fun getRdbmsDataStore(e: AnActionEvent) = providers.firstNotNullOfOrNull { it.getRdbmsDataStore(e) }

  override fun isGlobalActionPlace(e: AnActionEvent) = e.place in globalPlaces || providers.any { it.isGlobalActionPlace(e) }
}
