/*
 * Tests when provenance listeners start and what the chat session listener records. start runs the
 * startup activity on the test project. entries polls storage for up to five seconds until at
 * least the requested number of entries appear, because recording may finish after the triggering
 * call returns. Each test disposes the project and the extension disposable afterwards.
 */
package com.intellij.code.provenance.core.llm

import com.intellij.code.provenance.DocumentChangesKind.CLAUDE_CODE_GENERATION
import com.intellij.code.provenance.ProvenanceListenerProvider
import com.intellij.code.provenance.core.ProvenanceEntry.*
import com.intellij.code.provenance.core.ProvenanceStartupActivity
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.llm.listeners.ProvenanceChatSessionListener
import com.intellij.code.provenance.core.llm.providers.ProvenanceChatSessionListenerProvider
import com.intellij.code.provenance.onAiContentChange
import com.intellij.ml.llm.chat.shared.ChatSessionMessageBlockEvent
import com.intellij.ml.llm.codeGeneration.multifile.core.change.PatchLlmDiffChangeImpl
import com.intellij.ml.llm.core.chat.messages.*
import com.intellij.ml.llm.core.chat.session.*
import com.intellij.ml.llm.core.chat.session.impl.ChatSessionImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vcs.FilePath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.jetbrains.a2ux.api.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ProvenanceChatTest(@TempDir private val dir: File) {
  private val project = Project(dir.path)
  private val plugin = Disposer.newDisposable()

  @AfterEach
  fun tearDown() = listOf(project, plugin).forEach { Disposer.dispose(it) }

  private fun start() = runBlocking { ProvenanceStartupActivity().execute(project) }

  /**
   * At the deadline it returns whatever is stored, so a short list fails an assertion instead of
   * hanging the test.
   */
  private fun entries(count: Int): List<Any> {
    val end = System.currentTimeMillis() + 5000
    while (true) {
      val entries = runBlocking { ProvenanceStorage.getInstance(project).getAllEntriesAfterTimestamp(0).toList() }
      // A count of 0 returns on the first read.
      if (entries.size >= count || System.currentTimeMillis() > end) return entries
      Thread.sleep(10)
    }
  }

  @Test
  fun `listeners start at project open when enabled and go with the project`() {
    val listeners = mutableListOf<String>()
    ProvenanceListenerProvider.EP_NAME.registerExtension(object : ProvenanceListenerProvider {
      override fun createListener(project: Project, scope: CoroutineScope) =
        object : Disposable { override fun dispose() { listeners += "disposed" } }.also { listeners += "started" }
    }, plugin)
    // With provenance disabled, start creates no listener; only the second start does, so started
    // appears once.
    Registry.get("code.provenance.enabled").setValue(false)
    start()
    Registry.get("code.provenance.enabled").setValue(true)
    start()
    // Disposing the project also disposes the listener created for it.
    Disposer.dispose(project)
    assertEquals(listOf("started", "disposed"), listeners)
  }

  @Test
  fun `an agent's steps and answers are recorded with the session's kind`() {
    ProvenanceListenerProvider.EP_NAME.registerExtension(ProvenanceChatSessionListenerProvider(), plugin)
    start()
    // The chat mode decides the recorded kind: claude-agent leads to CLAUDE_CODE_GENERATION.
    val session = ChatSessionImpl(ChatMode("claude-agent"))
    project.messageBus.syncPublisher(ChatSessionHostListener.UPDATE_TOPIC).chatCreated(session)
    // The new content is on disk while the step carries the old text.
    File(dir, "a.txt").writeText("new")
    val step = FileChangesBlockUpdatedEvent(StepStatus.COMPLETED, listOf(FileChange("a.txt", TextFileContent("old"))))
    runBlocking { session.frontendSession.eventsFlow.emit(ChatSessionMessageBlockEvent(step)) }
    // Waiting for the change entry stores it before the answer, and the destructuring below relies
    // on that order.
    entries(1)
    project.messageBus.syncPublisher(ChatSessionsServiceListener.TOPIC)
      .assistantMessageFinished(session, ChatMessage.Assistant(listOf(ChatMessageTextContent.Markdown("done"))))
    // The first entry is the file change and the second is the assistant's answer.
    val (change, answer) = entries(2)
    change as DocumentChangeBase
    answer as AiContent
    assertEquals(listOf("${dir.path}/a.txt", CLAUDE_CODE_GENERATION, "done", CLAUDE_CODE_GENERATION),
      listOf(change.documentPath, change.kind, answer.content, answer.kind))
  }

  @Test
  fun `renamed agent changes and empty answers record nothing`() {
    // A change whose before and after paths differ, from a.txt to b.txt, records no entry.
    ProvenanceChatSessionListener.getInstance(project).handleAgentDiff(ChatSessionImpl(ChatMode("agent")),
      listOf(PatchLlmDiffChangeImpl(FilePath("${dir.path}/a.txt"), FilePath("${dir.path}/b.txt"), "old", "new", 1, true, false, false, true)))
    // Null content records nothing.
    project.onAiContentChange(null, CLAUDE_CODE_GENERATION)
    // entries(0) returns on the first read, so this checks storage right after the two calls.
    assertEquals(0, entries(0).size)
  }
}
