package com.intellij.code.provenance.core.llm.listeners

import com.intellij.code.provenance.core.llm.utils.toKind
import com.intellij.code.provenance.onAiContentChange
import com.intellij.ml.llm.core.chat.messages.ChatMessage
import com.intellij.ml.llm.core.chat.messages.ChatMessageTextContent
import com.intellij.ml.llm.core.chat.session.ChatSession
import com.intellij.ml.llm.core.chat.session.ChatSessionsServiceListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = logger<ProvenanceChatSessionListener>()

/**
 * Project-level service, so each project gets one instance and subscribes to chat events only
 * once.
 */
@Service
class ProvenanceChatSessionListener(
    private val project: Project,
    private val cs: CoroutineScope
) : ChatSessionsServiceListener,
    Disposable {

    // The connection has no parent disposable, so dispose() must disconnect it explicitly.
    private val messageBusConnection by lazy(LazyThreadSafetyMode.PUBLICATION) {
        project.messageBus.connect()
    }

    init {
        // Subscribing happens on construction, so events arrive only after the service is first
        // requested.
        messageBusConnection.subscribe(ChatSessionsServiceListener.TOPIC, this)
    }

    override fun assistantMessageFinished(command: ChatSession, assistantMessage: ChatMessage.Assistant) {
        // Runs in the service's own scope, so the listener callback never waits on provenance
        // recording.
        cs.launch {
            // Only the first Markdown content is passed; if there is none, null is passed.
            project.onAiContentChange(
                (assistantMessage.content.firstNotNullOfOrNull {
                    (it as? ChatMessageTextContent.Markdown)?.rawMarkdown
                }),
                command.toKind()
            )
        }
    }

    // Errors record nothing.
    override fun error(command: ChatSession, message: String, details: String?) {
    }

    override fun dispose() {
        messageBusConnection.disconnect()
    }

    companion object {
        fun getInstance(project: Project): ProvenanceChatSessionListener = project.service()
    }
}
