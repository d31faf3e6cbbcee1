/*
 * Tests what a successful commit sends to statistics loggers and authorship export handlers. Each
 * test has a git repository in a temporary directory, plus one recorder registered as both
 * extensions that appends a line per call to logged. write changes a file on disk and, when a kind
 * is given, reports the change together with the previous content. commit builds the Change list
 * against HEAD, commits with git, runs the checkin handler and then waits for the export
 * listener's jobs.
 */
package com.intellij.code.provenance.core.git.listeners

import com.intellij.code.provenance.AuthorshipExportHandler
import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.DocumentChangesKind.*
import com.intellij.code.provenance.ProvenanceStatisticsLogger
import com.intellij.code.provenance.core.events.listeners.utils.processFileChange
import com.intellij.code.provenance.info.*
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vcs.*
import com.intellij.openapi.vcs.changes.*
import com.intellij.openapi.vfs.VirtualFile
import git4idea.GitContentRevision
import git4idea.git
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.io.TempDir
import java.io.File

class AuthorshipExportTest(@TempDir private val dir: File) {
  private val project = Project(dir.path)
  private val plugin = Disposer.newDisposable()
  private val logged = mutableListOf<String>()

  init {
    git(dir, "init", "-q")
    val recorder = object : ProvenanceStatisticsLogger, AuthorshipExportHandler {
      override fun log(project: Project, authorshipInfo: List<ProvenanceStatisticsInfo>, operationType: String,
                       fileTypesWithCount: Map<FileType, Int>, deletedLines: Int) {
        logged += "$operationType ${authorshipInfo.map { it.authorshipInfo.lines }} ${fileTypesWithCount.mapKeys { it.key.name }} $deletedLines"
      }

      override fun exportAuthorship(project: Project, eventName: String, startTs: Long, endTs: Long, authorshipInfo: List<ChangedAuthorshipInfo>) {
        logged += "$eventName ${authorshipInfo.map { it.virtualFile.name }}"
      }
    }
    ProvenanceStatisticsLogger.EP_NAME.registerExtension(recorder, plugin)
    AuthorshipExportHandler.EP_NAME.registerExtension(recorder, plugin)
  }

  @AfterEach
  fun tearDown() = listOf(project, plugin).forEach { Disposer.dispose(it) }

  private fun write(name: String, text: String?, kind: DocumentChangesKind? = null) {
    val file = File(dir, name)
    // The old content is read before the write; it is null for a file that doesn't exist yet.
    val before = file.takeIf { it.exists() }?.let { String(VirtualFile(it.path).contentsToByteArray()) }
    // Null text deletes the file.
    if (text == null) file.delete() else file.writeText(text)
    if (kind != null) runBlocking { processFileChange(project, name, kind, before, logger = Logger.getInstance("t")) }
  }

  private fun commit(vararg names: String) {
    // When git gives no output, head is null and every change gets no before revision.
    val head = git(dir, "rev-parse", "HEAD")?.let { VcsRevisionNumber(String(it).trim()) }
    // The after revision is dropped when the file has no current content, so a deleted file
    // becomes a deletion.
    val changes = names.map { FilePath("${dir.path}/$it") }.map { path ->
      Change(head?.let { GitContentRevision.createRevision(path, it, project) },
        CurrentContentRevision(path).takeIf { it.content != null })
    }
    git(dir, "add", "-A")
    git(dir, "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "message")
    AuthorshipExportCheckinHandlerFactory().createHandler(object : CheckinProjectPanel {
      override val project = this@AuthorshipExportTest.project
      override val selectedChanges = changes
      override val commitMessage = "message"
    }, CommitContext()).checkinSuccessful()
    // The export runs in the listener's scope. Joining its child jobs makes it finish before the
    // assertions read logged.
    runBlocking { AuthorshipExportListener.getInstance(project).scope.coroutineContext.job.children.forEach { it.join() } }
  }

  @Test
  fun `a commit logs and exports the authorship of tracked lines, unless export is off`() {
    write("a.txt", "one\ntwo\n")
    // b.txt is written without a kind, so none of its lines are tracked.
    write("b.txt", "untracked\n")
    // The log and export lines asserted below all come from the second commit. This first commit
    // has no reported changes, and the third runs with export off.
    commit("a.txt", "b.txt")
    write("a.txt", "one\nTWO\nthree\n", AI_CODE_GENERATION)
    commit("a.txt")
    write("a.txt", "one\n", AI_CODE_GENERATION)
    Registry.get("code.provenance.authorship.export.on.commit").setValue(false)
    commit("a.txt")
    Registry.get("code.provenance.authorship.export.on.commit").setValue(true)
    val lines = listOf(LineInfo(1, AI_CODE_GENERATION), LineInfo(2, AI_CODE_GENERATION))
    assertEquals(listOf("commit [$lines] {TXT=1} 0", "message [a.txt]"), logged)
  }

  @Test
  fun `deleted files and shrunk files count their deleted lines`() {
    write("a.txt", "1\n2\n3\n4\n", TYPING)
    write("b.txt", "x\ny\n", TYPING)
    commit("a.txt", "b.txt")
    // Drops whatever the first commit logged, so only the second commit is checked.
    logged.clear()
    // The expected 6 deleted lines are summed over the shrunk a.txt and the deleted b.txt, and
    // both files are counted under TXT.
    write("a.txt", "1\n", TYPING)
    write("b.txt", null)
    commit("a.txt", "b.txt")
    assertEquals(listOf("commit [] {TXT=2} 6", "message []"), logged)
  }
}
