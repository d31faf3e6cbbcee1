package com.intellij.code.provenance

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Extension point that allows plugins to register additional provenance listeners/collectors.
 */
interface ProvenanceListenerProvider {
  /**
   * Create a listener/collector instance that should subscribe to provenance events for the given [project].
   */
  fun createListener(project: Project, scope: CoroutineScope): Disposable

  /**
   * Listener providers are found by this ID. Each created listener is returned as a Disposable
   * tied to the given project and scope.
   */
  companion object {
    /** Extension point name used to discover providers implementing [ProvenanceListenerProvider]. */
    val EP_NAME: ExtensionPointName<ProvenanceListenerProvider> =
      ExtensionPointName("com.intellij.code.provenance.listenerProvider")
  }
}
