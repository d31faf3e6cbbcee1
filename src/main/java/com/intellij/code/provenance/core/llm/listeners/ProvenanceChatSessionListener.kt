/*
 * Records file edits made by AI chat sessions, and the markdown of finished assistant messages, as
 * provenance data tagged with each session's kind. This project service subscribes to session
 * create and remove updates and to the sessions service topic. For each created session it starts
 * one job that reads file-change block events from the frontend event flow. Once a diff collector
 * appears on the session, the same job also reads that collector's change groups. Both paths pass
 * each file's before and after content to processFileChange on the IO dispatcher. Per-session jobs
 * live in chatToJob: re-creating a session replaces its job, and removal or dispose cancels it.
 */
package com.intellij.code.provenance.core.llm.listeners

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.events.listeners.utils.processFileChange
import com.intellij.code.provenance.core.events.utils.isTooBigContent
import com.intellij.code.provenance.core.llm.utils.toKind
import com.intellij.code.provenance.onAiContentChange
import com.intellij.ml.llm.chat.shared.ChatSessionMessageBlockEvent
import com.intellij.ml.llm.codeGeneration.multifile.LLM_DIFF_COLLECTOR_KEY
import com.intellij.ml.llm.codeGeneration.multifile.core.change.LlmDiffChange
import com.intellij.ml.llm.codeGeneration.multifile.core.change.PatchLlmDiffChangeImpl
import com.intellij.ml.llm.codeGeneration.multifile.core.collector.LlmDiffCollector
import com.intellij.ml.llm.core.chat.messages.ChatMessage
import com.intellij.ml.llm.core.chat.messages.ChatMessageTextContent
import com.intellij.ml.llm.core.chat.session.ChatSession
import com.intellij.ml.llm.core.chat.session.ChatSessionHostListener
import com.intellij.ml.llm.core.chat.session.ChatSessionStorage
import com.intellij.ml.llm.core.chat.session.ChatSessionsServiceListener
import com.intellij.ml.llm.core.chat.session.impl.ChatSessionImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.a2ux.api.FileChangesBlockUpdatedEvent
import org.jetbrains.a2ux.api.StepStatus
import org.jetbrains.a2ux.api.TextFileContent

private val logger = logger<ProvenanceChatSessionListener>()

/**
 * Listens to all chat sessions to setup a proper events listener
 */
@Service(Service.Level.PROJECT)
@Suppress("UnstableApiUsage")
class ProvenanceChatSessionListener(
  private val project: Project,
  private val scope: CoroutineScope
) : ChatSessionsServiceListener, Disposable {

  companion object {
    fun getInstance(project: Project): ProvenanceChatSessionListener = project.service()
  }

  // Holds one job per session, so a repeated chatCreated for the same session cancels the old
  // collection instead of running two.
  private val chatToJob = ConcurrentHashMap<ChatSession, Job>()

  // The host listener is subscribed before initializeLastSession runs, so sessions created during
  // startup register jobs, and the later isEmpty check then skips attaching the last stored
  // session.
  private val initializationJob = createChatSessionListener()
    .also {
      project.messageBus.connect(this)
        .subscribe(ChatSessionHostListener.UPDATE_TOPIC, it)
    }
    .let { initializeLastSession(it) }

  init {
    project.messageBus.connect(this)
      .subscribe(ChatSessionsServiceListener.TOPIC, this)
  }

  // Checks the session's user data every 100 ms until a collector is set, so the call can suspend
  // for as long as the session job lives; it returns null when the coroutine is no longer active.
  suspend fun waitForDiffCollector(session: ChatSession): LlmDiffCollector? {
    session.sessionInfo.getUserData(LLM_DIFF_COLLECTOR_KEY)?.let { return it }
    while (true) {
      if (!currentCoroutineContext().isActive) return null
      session.sessionInfo.getUserData(LLM_DIFF_COLLECTOR_KEY)?.let { return it }
      delay(100)
    }
  }

  private fun createChatSessionListener() = object : ChatSessionHostListener {
    override fun chatCreated(session: ChatSession) {
      if (!ProvenanceRegistry.isProvenanceEnabled()) return
      // Sessions that are not ChatSessionImpl, or have no frontend session, get no job and no
      // entry in chatToJob.
      val frontendChatSession = (session as? ChatSessionImpl)?.frontendSession ?: return
      chatToJob[session]?.cancel()
      chatToJob[session] = scope.launch {
        frontendChatSession.eventsFlow
          .filterIsInstance<ChatSessionMessageBlockEvent>()
          .onEach { handleAgentEvent(session, it) }
          .launchIn(this)
        // Runs as a separate child so that waiting for the collector does not hold up event
        // collection started above.
        launch {
          val collector = waitForDiffCollector(session) ?: return@launch
          collector.changesFlow
            .onEach { diffGroups ->
              diffGroups.filter { it.changes.isNotEmpty() }.forEach { group ->
                handleAgentDiff(session, group.changes)
              }
            }
            .launchIn(this)
        }
        // Suspends the job body until the job is cancelled by chatRemoved, dispose or a new
        // chatCreated for this session.
        awaitCancellation()
      }
    }

    override fun chatRemoved(session: ChatSession) {
      chatToJob.remove(session)?.cancel()
    }
  }

  fun handleAgentEvent(session: ChatSession, agentEvent: ChatSessionMessageBlockEvent) {
    val event = agentEvent.event
    when (event) {
      is FileChangesBlockUpdatedEvent -> handleFileChangesEvent(session, event)
    }
  }

  private fun handleFileChangesEvent(session: ChatSession, event: FileChangesBlockUpdatedEvent) {
    // Only completed steps are recorded, so intermediate updates of the same block are ignored.
    if (event.status != StepStatus.COMPLETED) return

    // All files of one event share a single timestamp taken when the event is handled.
    val timestamp = System.currentTimeMillis()
    val kind = session.toKind()
    for (fileChange in event.changes) {
      // Changes with no after path are skipped.
      val filePath = fileChange.afterRelativePath ?: continue
      val beforeContent = (fileChange.beforeContent as? TextFileContent)?.text

      // A null before content, such as a new file or non-text content, is still processed; only
      // oversized text is dropped.
      if (beforeContent != null && isTooBigContent(beforeContent)) continue

      scope.launch(Dispatchers.IO) {
        processFileChange(
          project = project,
          filePath = filePath,
          kind = kind,
          beforeContent = beforeContent,
          timestamp = timestamp,
          logger = logger
        )
      }
    }
  }

  fun handleAgentDiff(session: ChatSession, changes: Collection<LlmDiffChange>) {
    val kind = session.toKind()

    for (change in changes) {
      if (!change.isAppliedExternally) continue
      when {
        // Skips only a completed deletion of an existing file: for isNewFile=false, isDeleted=true
        // and isCompleted=true all three terms are false, while every other combination goes on.
        change.isNewFile || !change.isDeleted || !change.isCompleted -> {
          change as? PatchLlmDiffChangeImpl ?: continue
          if (change.filePath != change.originFilePath) continue  // we only handle documents with direct path
          // Missing original content is passed as an empty before text.
          val beforeContent = change.originalContent ?: ""
          val afterDocContent = change.resultContent

          if (isTooBigContent(beforeContent) || isTooBigContent(afterDocContent)) continue

          // Unlike handleFileChangesEvent, this path uses each change's own timestamp and passes
          // explicit after content.
          scope.launch(Dispatchers.IO) {
            processFileChange(
              project = project,
              filePath = change.filePath.path,
              kind = kind,
              beforeContent = beforeContent,
              afterContent = afterDocContent,
              timestamp = change.timestamp,
              logger = logger
            )
          }
        }
      }
    }
  }

  // Attaches the newest session in storage order when no chatCreated has registered a job by the
  // time storage is loaded.
  private fun initializeLastSession(listener: ChatSessionHostListener) = scope.launch {
    val chatSessionStorage = project.serviceAsync<ChatSessionStorage>()
    val lastSession = chatSessionStorage.chatSessions.lastOrNull() ?: return@launch
    if (chatToJob.isEmpty()) {
      listener.chatCreated(lastSession)
    }
  }

  // Uses only the first markdown part of the message, and passes null when there is none.
  override fun assistantMessageFinished(command: ChatSession, assistantMessage: ChatMessage.Assistant) {
    scope.launch {
      project.onAiContentChange(
        assistantMessage.content.firstNotNullOfOrNull {
          (it as? ChatMessageTextContent.Markdown)?.rawMarkdown
        },
        command.toKind()
      )
    }
  }

  override fun error(command: ChatSession, message: String, details: String?) {
  }

  // The message bus connections are released separately through connect(this).
  override fun dispose() {
    // Cancels the startup job and every per-session job; clearing the map keeps stale jobs from
    // being cancelled again.
    initializationJob.cancel()
    chatToJob.values.forEach { job -> job.cancel() }
    chatToJob.clear()
  }
}
