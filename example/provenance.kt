// Jobs of the provenance parts.
import com.intellij.code.provenance.AuthorshipExportHandler
import com.intellij.code.provenance.ChangeKindDetectorEP
import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.ProvenanceListenerProvider
import com.intellij.code.provenance.ProvenanceStatisticsLogger
import com.intellij.code.provenance.core.ProvenanceStartupActivity
import com.intellij.code.provenance.core.blame.SourceAuthorshipProvider
import com.intellij.code.provenance.core.events.detector.VcsActionKindDetector
import com.intellij.code.provenance.core.events.detector.VcsKindDetectorEP
import com.intellij.code.provenance.core.git.listeners.AuthorshipExportCheckinHandlerFactory
import com.intellij.code.provenance.core.git.listeners.AuthorshipExportListener
import com.intellij.code.provenance.core.llm.providers.ProvenanceChatSessionListenerProvider
import com.intellij.code.provenance.core.providers.HistoryDiffProvider
import com.intellij.code.provenance.info.ChangedAuthorshipInfo
import com.intellij.code.provenance.info.ProvenanceStatisticsInfo
import com.intellij.ml.llm.chat.shared.ChatSessionMessageBlockEvent
import com.intellij.ml.llm.core.chat.messages.ChatMessage
import com.intellij.ml.llm.core.chat.messages.ChatMessageTextContent
import com.intellij.ml.llm.core.chat.session.ChatMode
import com.intellij.ml.llm.core.chat.session.ChatSessionHostListener
import com.intellij.ml.llm.core.chat.session.ChatSessionsServiceListener
import com.intellij.ml.llm.core.chat.session.impl.ChatSessionImpl
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vcs.CheckinProjectPanel
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsRevisionNumber
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory
import com.intellij.openapi.vfs.LocalFileSystem
import git4idea.GitContentRevision
import git4idea.git
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.a2ux.api.FileChange
import org.jetbrains.a2ux.api.FileChangesBlockUpdatedEvent
import org.jetbrains.a2ux.api.StepStatus
import org.jetbrains.a2ux.api.TextFileContent
import java.io.File

fun provenanceJobs() = mapOf(
  "provenance-kind" to Job("provenance-kind <text> [word=KIND…]  (detectors, in order, claiming a text that contains the word)", ::provenanceKind),
  "provenance-agent" to Job("provenance-agent <git-work-tree> <file> <new-content-file> <chat-mode-id> <commit-message>  (an agent's lines, diffs, commit export)", ::provenanceAgent),
)

/**
 * Registers one detector per word=KIND pair, builds a document event whose new fragment is the
 * whole text, and prints the kind the detectors settle on.
 */
private fun provenanceKind(args: List<String>) {
  val text = args.first()
  val plugin = Disposer.newDisposable("detectors")
  // Each pair must contain "=". The kind must name a DocumentChangesKind constant, or valueOf
  // throws when that detector runs.
  for ((word, kind) in args.drop(1).map { it.split('=', limit = 2) }) {
    ExtensionPointName<ChangeKindDetectorEP>("com.intellij.code.provenance.changeKindDetector").registerExtension(object : ChangeKindDetectorEP {
      // A detector claims the change only when its word occurs in the inserted text; returning
      // null leaves the change to the other detectors.
      override fun detectKind(event: DocumentEvent) = if (word in event.newFragment) DocumentChangesKind.valueOf(kind) else null
    }, plugin)
  }
  val event = DocumentEvent(DocumentImpl(text), text)
  // Detectors are registered in argument order, and the printed kind shows which claim won; if
  // nothing claims the change, "none" is printed.
  println("kind: ${ChangeKindDetectorEP.detectKind(event) ?: "none"}")
  Disposer.dispose(plugin)
}

/**
 * Runs one agent edit end to end: a chat session rewrites one file, and the job waits for the
 * change history. It then prints per-line authorship and diffs, commits the file with git, and
 * runs the check-in handlers so the export gets printed.
 */
private fun provenanceAgent(args: List<String>) = runBlocking {
  // Exactly five arguments are destructured; with fewer, the destructuring throws.
  val (tree, path, newContentFile, mode, message) = args
  val project = Project(tree)
  // All the extensions below are tied to one disposable, which is disposed at the end after the
  // project.
  val plugins = Disposer.newDisposable("plugins")
  ProvenanceListenerProvider.EP_NAME.registerExtension(ProvenanceChatSessionListenerProvider(), plugins)
  CheckinHandlerFactory.EP_NAME.registerExtension(AuthorshipExportCheckinHandlerFactory(), plugins)
  VcsKindDetectorEP.EP_NAME.registerExtension(VcsActionKindDetector(), plugins)
  fun ChangedAuthorshipInfo.text() = "${virtualFile.name} " + lines.joinToString { "line ${it.index + 1} ${it.kind}" }
  // The statistics logger and the export handler only print what they receive, which shows the
  // reports on the console.
  ProvenanceStatisticsLogger.EP_NAME.registerExtension(object : ProvenanceStatisticsLogger {
    override fun log(project: Project, authorshipInfo: List<ProvenanceStatisticsInfo>, operationType: String,
                     fileTypesWithCount: Map<FileType, Int>, deletedLines: Int) =
      println("statistics ($operationType): ${authorshipInfo.joinToString { "${it.authorshipInfo.text()}, edit pace ${it.lineEditPaceInfo.size} lines" }}; " +
              "file types ${fileTypesWithCount.mapKeys { it.key.name }}; deleted lines $deletedLines")
  }, plugins)
  AuthorshipExportHandler.EP_NAME.registerExtension(object : AuthorshipExportHandler {
    override fun exportAuthorship(project: Project, eventName: String, startTs: Long, endTs: Long, authorshipInfo: List<ChangedAuthorshipInfo>) =
      println("export \"$eventName\": ${authorshipInfo.joinToString { it.text() }}")
  }, plugins)
  // The startup activity runs after every extension above is registered.
  ProvenanceStartupActivity().execute(project)

  val start = System.currentTimeMillis()
  val session = ChatSessionImpl(ChatMode(mode))
  // The session is announced to listeners before any edit is made.
  project.messageBus.syncPublisher(ChatSessionHostListener.UPDATE_TOPIC).chatCreated(session)
  val target = File(project.basePath, path)
  // Holds the old text, or null when the file does not exist yet. Null marks a new file both in
  // the file change below and in the git change later.
  val before = LocalFileSystem.getInstance().findFileByPath(target.path)?.contentsToByteArray()?.let { String(it) }
  val after = File(newContentFile).readText()
  // Parent folders are created so that a file in a new folder can still be written.
  target.parentFile.mkdirs()
  target.writeText(after)
  // The agent step reports one completed file change that carries the prior content. It is emitted
  // on the session's event flow, and then the assistant's final message is published.
  val step = FileChangesBlockUpdatedEvent(StepStatus.COMPLETED, listOf(FileChange(path, before?.let { TextFileContent(it) })))
  session.frontendSession.eventsFlow.emit(ChatSessionMessageBlockEvent(step))
  project.messageBus.syncPublisher(ChatSessionsServiceListener.TOPIC)
    .assistantMessageFinished(session, ChatMessage.Assistant(listOf(ChatMessageTextContent.Markdown("I rewrote `$path`."))))
  val diffs = HistoryDiffProvider.getInstance(project)
  // Polls every 20 ms until the history shows a change made since start - 1; withTimeout throws
  // after 10 seconds if none arrives.
  withTimeout(10_000) { while (diffs.findChanges(start - 1).isEmpty()) delay(20) }

  val file = LocalFileSystem.getInstance().findFileByPath(target.path)!!
  // Authorship compares the old text (empty for a new file) with the new text. Line indexes are
  // 0-based and are printed as index + 1 next to the line's new text.
  val info = SourceAuthorshipProvider.getInstance(project).computeAuthorshipInfo(before ?: "", after, file)
  info.lines.forEach { println("line ${it.index + 1} ${it.kind}: ${after.lines()[it.index]}") }
  diffs.findChanges(start - 1).forEach { println("${it.path} ${it.kind}\n${it.diff}") }

  val dir = File(project.basePath)
  val changed = FilePath(target.path)
  // HEAD before the commit is the base revision; it is null when git rev-parse gives no result.
  val head = git(dir, "rev-parse", "HEAD")?.let { VcsRevisionNumber(String(it).trim()) }
  // A new file, or a missing HEAD, gives no before revision, so the change is an addition;
  // otherwise it goes from HEAD to the current content.
  val change = Change(head?.takeIf { before != null }?.let { GitContentRevision.createRevision(changed, it, project) }, CurrentContentRevision(changed))
  git(dir, "add", path)
  // Only this path is committed, quietly; a null result from git ends the job with an error.
  git(dir, "commit", "-q", "-m", message, "--", path) ?: error("git commit failed")
  val panel = object : CheckinProjectPanel {
    override val project = project
    override val selectedChanges = listOf(change)
    override val commitMessage = message
  }
  // Exports run as children of the listener's scope. The children that exist before the handlers
  // fire are remembered, so only new ones are awaited.
  val exports = AuthorshipExportListener.getInstance(project).scope.coroutineContext.job
  val running = exports.children.toSet()
  // Every registered check-in handler, including the authorship export one, is told about a
  // successful commit with a fresh context.
  CheckinHandlerFactory.EP_NAME.extensionList.forEach { it.createHandler(panel, CommitContext()).checkinSuccessful() }
  (exports.children.toSet() - running).forEach { it.join() }
  // The project is disposed first, then the extensions it used.
  Disposer.dispose(project)
  Disposer.dispose(plugins)
}
