package com.intellij.code.provenance.core.llm

import com.intellij.code.provenance.DocumentChangesKind.JUNIE_CODE_GENERATION
import com.intellij.code.provenance.ProvenanceListenerProvider
import com.intellij.code.provenance.core.ProvenanceEntry.AiContent
import com.intellij.code.provenance.core.ProvenanceEntry.MetadataEntryOfDocumentChange
import com.intellij.code.provenance.core.ProvenanceStartupActivity
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.llm.listeners.ProvenanceChatSessionListener
import com.intellij.code.provenance.core.llm.providers.ProvenanceChatSessionListenerProvider
import com.intellij.code.provenance.onAiContentChange
import com.intellij.ml.llm.chat.shared.ChatSessionMessageBlockEvent
import com.intellij.ml.llm.codeGeneration.multifile.core.change.PatchLlmDiffChangeImpl
import com.intellij.ml.llm.core.chat.messages.ChatMessage
import com.intellij.ml.llm.core.chat.messages.ChatMessageTextContent
import com.intellij.ml.llm.core.chat.session.ChatMode
import com.intellij.ml.llm.core.chat.session.ChatSessionHostListener
import com.intellij.ml.llm.core.chat.session.ChatSessionsServiceListener
import com.intellij.ml.llm.core.chat.session.impl.ChatSessionImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vcs.FilePath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.jetbrains.a2ux.api.FileChange
import org.jetbrains.a2ux.api.FileChangesBlockUpdatedEvent
import org.jetbrains.a2ux.api.StepStatus
import org.jetbrains.a2ux.api.TextFileContent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ProvenanceChatTest(@TempDir private val dir: File) {
    private val project = Project(dir.path)
    private val plugin = Disposer.newDisposable()

    @AfterEach
    fun tearDown() {
        Disposer.dispose(project)
        Disposer.dispose(plugin)
    }

    private fun entries() = runBlocking { ProvenanceStorage.getInstance(project).getAllEntriesAfterTimestamp(0).toList() }

    private fun waitFor(count: Int) {
        val end = System.currentTimeMillis() + 5000
        while (entries().size < count) check(System.currentTimeMillis() < end).also { Thread.sleep(10) }
    }

    @Test
    fun `listeners start at project open when enabled and go with the project`() {
        val disposed = mutableListOf<Boolean>()
        ProvenanceListenerProvider.EP_NAME.registerExtension(object : ProvenanceListenerProvider {
            override fun createListener(project: Project, scope: CoroutineScope) =
                object : Disposable { override fun dispose() { disposed[0] = true } }.also { disposed += false }
        }, plugin)
        Registry.get("code.provenance.enabled").setValue(false)
        runBlocking { ProvenanceStartupActivity().execute(project) }
        Registry.get("code.provenance.enabled").setValue(true)
        assertEquals(emptyList<Boolean>(), disposed)
        runBlocking { ProvenanceStartupActivity().execute(project) }
        assertEquals(listOf(false), disposed)
        Disposer.dispose(project)
        assertEquals(listOf(true), disposed)
    }

    @Test
    fun `an agent's steps and answers are recorded with the session's kind`() {
        ProvenanceListenerProvider.EP_NAME.registerExtension(ProvenanceChatSessionListenerProvider(), plugin)
        runBlocking { ProvenanceStartupActivity().execute(project) }
        val session = ChatSessionImpl(ChatMode("Junie-Agent"))
        project.messageBus.syncPublisher(ChatSessionHostListener.UPDATE_TOPIC).chatCreated(session)
        File(dir, "a.txt").writeText("new")
        val step = FileChangesBlockUpdatedEvent(StepStatus.COMPLETED, listOf(FileChange("a.txt", TextFileContent("old"))))
        runBlocking { session.frontendSession.eventsFlow.emit(ChatSessionMessageBlockEvent(step)) }
        waitFor(1)
        project.messageBus.syncPublisher(ChatSessionsServiceListener.TOPIC)
            .assistantMessageFinished(session, ChatMessage.Assistant(listOf(ChatMessageTextContent.Markdown("done"))))
        waitFor(2)
        val (change, answer) = entries()
        assertEquals(listOf("${dir.path}/a.txt", JUNIE_CODE_GENERATION), (change as MetadataEntryOfDocumentChange).let { listOf(it.documentPath, it.kind) })
        assertEquals(listOf("done", JUNIE_CODE_GENERATION), (answer as AiContent).let { listOf(it.content, it.kind) })
    }

    @Test
    fun `renamed agent changes and empty answers record nothing`() {
        val path = FilePath("${dir.path}/a.txt")
        ProvenanceChatSessionListener.getInstance(project).handleAgentDiff(ChatSessionImpl(ChatMode("agent")),
            listOf(PatchLlmDiffChangeImpl(path, FilePath("${dir.path}/old.txt"), "old", "new", 1, true, false, false, true)))
        project.onAiContentChange(null, JUNIE_CODE_GENERATION)
        assertEquals(emptyList<Any>(), entries())
    }
}
