/*
 * Starts provenance tracking when a project opens, but only while the registry switch is on, and
 * ties every started listener to the project's lifetime.
 */
package com.intellij.code.provenance.core

import com.intellij.code.provenance.ProvenanceListenerProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer

/** At project open, when provenance is on, starts the listener of every registered provider; they go with the project. */
class ProvenanceStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // The switch is read once per project open, so turning it on or off later neither starts nor
    // stops listeners.
    if (!ProvenanceRegistry.isProvenanceEnabled()) return
    for (provider in ProvenanceListenerProvider.EP_NAME.extensionList) {
      // With the project as parent, Disposer disposes each listener when the project is disposed,
      // so no listener outlives it.
      Disposer.register(project, provider.createListener(project, project.coroutineScope))
    }
  }
}
