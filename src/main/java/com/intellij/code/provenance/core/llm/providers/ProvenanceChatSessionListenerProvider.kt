/*
 * Ties provenance tracking to AI chat by giving the framework a chat-session listener for each
 * project, returned as a Disposable.
 */
package com.intellij.code.provenance.core.llm.providers

import com.intellij.code.provenance.ProvenanceListenerProvider
import com.intellij.code.provenance.core.llm.listeners.ProvenanceChatSessionListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

@Suppress("UnstableApiUsage")
class ProvenanceChatSessionListenerProvider : ProvenanceListenerProvider {
    /**
     * The listener comes from getInstance for the given project, so the scope argument plays no
     * part in choosing it.
     */
    override fun createListener(project: Project, scope: CoroutineScope): Disposable =
        ProvenanceChatSessionListener.getInstance(project)
}
