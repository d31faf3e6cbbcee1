/*
 * Tests how recorded file changes turn into per-line authorship, diffs and stored entries. Each
 * test works in a temporary directory with its own project, which is disposed afterwards.
 * agentEdit sets up the shared case: a.txt goes from two lines to three under AI_CODE_GENERATION.
 * The old text is passed to processFileChange while the new text is on disk. Later tests feed
 * hand-built DocumentChange and metadata entries to computeAuthorshipWithEvents to check how
 * competing kinds resolve per line.
 */
package com.intellij.code.provenance.core

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.DocumentChangesKind.*
import com.intellij.code.provenance.core.ProvenanceEntry.*
import com.intellij.code.provenance.core.blame.SourceAuthorshipProvider
import com.intellij.code.provenance.core.events.listeners.utils.processFileChange
import com.intellij.code.provenance.core.events.mergeableEvents.TextDiff
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.events.utils.*
import com.intellij.code.provenance.core.providers.HistoryDiffProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ProvenanceCoreTest(@TempDir private val dir: File) {
    private val project = Project(dir.path)
    private val authorship = SourceAuthorshipProvider.getInstance(project)

    @AfterEach
    fun tearDown() = Disposer.dispose(project)

    /**
     * The file is created through the VFS with the old content and then overwritten directly on
     * disk. So processFileChange reads the new text from disk while receiving the old text as an
     * argument.
     */
    private fun agentEdit(): VirtualFile {
        val file = VirtualFile(dir.path).createChildData(this, "a.txt")
        file.setBinaryContent("one\ntwo\n".toByteArray())
        File(file.path).writeText("one\nTWO\nthree\n")
        runBlocking { processFileChange(project, "a.txt", AI_CODE_GENERATION, "one\ntwo\n", logger = Logger.getInstance("t")) }
        return file
    }

    @Test
    fun `lines an agent wrote get its kind`() {
        val file = agentEdit()
        // Only the edited file is tracked; a path never passed to processFileChange is not.
        assertEquals(listOf(true, false), listOf(file.path, "${dir.path}/b.txt").map { authorship.tracksAuthorship(it) })
        // Renaming after the change checks that authorship is still computed for the file under
        // its new name.
        file.rename(this, "c.txt")
        assertEquals(mapOf(1 to AI_CODE_GENERATION, 2 to AI_CODE_GENERATION),
            authorship.computeAuthorshipInfo("one\ntwo\n", "one\nTWO\nthree\n", file).lines.associate { it.index to it.kind })
    }

    @Test
    fun `changes since a time come with their diffs`() {
        val file = agentEdit()
        // The only recorded change comes back with a unified diff whose hunk -2,1 +2,2 replaces
        // line two with two lines.
        val change = runBlocking { HistoryDiffProvider.getInstance(project).findChanges(0, 0) }.single()
        assertEquals(listOf(file.path, AI_CODE_GENERATION, "--- before\n+++ after\n@@ -2,1 +2,2 @@\n-two\n+TWO\n+three"),
            listOf(change.path, change.kind, change.diff))
        // Asking from the current time finds nothing, since the change was recorded earlier.
        assertEquals(0, runBlocking { HistoryDiffProvider.getInstance(project).findChanges(System.currentTimeMillis()) }.size)
    }

    @Test
    fun `every line of an added file is the agent's, blank ones too, and its diff has no context`() {
        val text = "package a\n\nfun f() = 1"
        File(dir, "n.kt").writeText(text)
        // An empty old text marks the file as newly added.
        runBlocking { processFileChange(project, "n.kt", AI_CODE_GENERATION, "", logger = Logger.getInstance("t")) }
        assertEquals(listOf(0 to AI_CODE_GENERATION, 1 to AI_CODE_GENERATION, 2 to AI_CODE_GENERATION),
            authorship.computeAuthorshipInfo("", text, VirtualFile("${dir.path}/n.kt")).lines.map { it.index to it.kind })
        val diff = runBlocking { HistoryDiffProvider.getInstance(project).findChanges(0, 0) }.single().diff
        // Hunk -1,0 +1,3 means no old lines and three added lines, with no context lines around
        // them.
        assertEquals("@@ -1,0 +1,3 @@\n+package a\n+\n+fun f() = 1", diff.substringAfter("+++ after\n"))
    }

    @Test
    fun `a tool's change is stored as hashes and a missing file only logged`() {
        agentEdit()
        // b.txt was never written, so this call only logs and stores nothing; the single entry
        // left is a.txt's.
        runBlocking { processFileChange(project, "b.txt", TYPING, null, logger = Logger.getInstance("t")) }
        val entry = runBlocking { ProvenanceStorage.getInstance(project).getAllEntriesAfterTimestamp(0).toList() }.single() as DocumentChangeBase
        // The entry keeps content hashes of the old and new text rather than the text itself.
        assertEquals(listOf("${dir.path}/a.txt", AI_CODE_GENERATION, "one\ntwo\n".contentHash(), "one\nTWO\nthree\n".contentHash()),
            listOf(entry.documentPath, entry.kind, entry.oldContentHash, entry.newContentHash))
    }

    @Test
    fun `external loses, newer wins, formatting is skipped, untouched lines are unknown`() {
        val states = listOf("", "a\nb\nc", "a \nb\nc", "a \nb \nc", "a \nb \nc ")
        val steps = listOf(Triple(TYPING, 1L, TextDiff(0, "", states[1])), Triple(EXTERNAL, 4L, TextDiff(1, "", " ")),
            Triple(AI_CODE_GENERATION, 3L, TextDiff(4, "", " ")), Triple(FORMATTER, 5L, TextDiff(7, "", " ")))
        // Each change links the hashes of two consecutive states, so together they form one chain
        // from the empty text to the final one.
        val changes = steps.mapIndexed { i, (kind, time, diff) ->
            DocumentChange("x", time, kind, states[i].contentHash(), states[i + 1].contentHash(), 0, listOf(diff))
        }
        // The current text has an extra line d that no change touched.
        val lines = authorship.computeAuthorshipWithEvents("", states[4] + "\nd", changes, emptyList(), VirtualFile("${dir.path}/x")).lines
        assertEquals(listOf(TYPING, AI_CODE_GENERATION, TYPING, UNKNOWN), lines.map { it.kind })
    }

    @Test
    fun `metadata matched by hashes names the kind of a local history step`() {
        // Two VFS writes give local history one step from a\n to a\nb\n.
        val file = VirtualFile(dir.path).createChildData(this, "b.txt")
        file.setBinaryContent("a\n".toByteArray())
        file.setBinaryContent("a\nb\n".toByteArray())
        // Every metadata entry carries the new text's hash; only the kind and the second value
        // vary per call.
        fun kind(vararg metadata: Pair<DocumentChangesKind, Long>) = authorship.computeAuthorshipWithEvents("a\n", "a\nb\n",
            emptyList(), metadata.map { MetadataEntryOfDocumentChange(file.path, 0, it.first, it.second, "a\nb\n".contentHash(), 0) }, file).lines.single().kind
        // Without metadata the step counts as EXTERNAL. A matching old hash yields the entry's
        // kind, and an entry with emptyHash in that place is matched too.
        assertEquals(listOf(EXTERNAL, AI_CODE_GENERATION, CLAUDE_CODE_GENERATION),
            listOf(kind(), kind(AI_CODE_GENERATION to "a\n".contentHash()), kind(CLAUDE_CODE_GENERATION to emptyHash)))
    }
}
