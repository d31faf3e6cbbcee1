package com.intellij.code.provenance.core

import com.intellij.code.provenance.DocumentChangesKind.*
import com.intellij.code.provenance.core.ProvenanceEntry.DocumentChange
import com.intellij.code.provenance.core.ProvenanceEntry.MetadataEntryOfDocumentChange
import com.intellij.code.provenance.core.blame.SourceAuthorshipProvider
import com.intellij.code.provenance.core.events.listeners.utils.processFileChange
import com.intellij.code.provenance.core.events.mergeableEvents.TextDiff
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.code.provenance.core.events.utils.emptyHash
import com.intellij.code.provenance.core.providers.HistoryDiffProvider
import com.intellij.code.provenance.info.LineInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ProvenanceCoreTest(@TempDir private val dir: File) {
    private val project = Project(dir.path)
    private val log = Logger.getInstance("test")
    private val before = "one\ntwo\n"
    private val after = "one\nTWO\nthree\n"

    @AfterEach
    fun tearDown() = Disposer.dispose(project)

    /** A file the editor saw, then an agent's write on disk, reported by [processFileChange]. */
    private fun agentEdit(): VirtualFile {
        val file = VirtualFile(dir.path).createChildData(this, "a.txt")
        file.setBinaryContent(before.toByteArray())
        File(file.path).writeText(after)
        runBlocking { processFileChange(project, "a.txt", AI_CODE_GENERATION, before, logger = log) }
        return file
    }

    @Test
    fun `lines an agent wrote get its kind`() {
        val file = agentEdit()
        val provider = SourceAuthorshipProvider.getInstance(project)
        assertTrue(provider.tracksAuthorship(file))
        assertEquals(false, provider.tracksAuthorship("${dir.path}/b.txt"))
        assertEquals(listOf(LineInfo(1, AI_CODE_GENERATION), LineInfo(2, AI_CODE_GENERATION)),
            provider.computeAuthorshipInfo(before, after, file).lines)
    }

    @Test
    fun `changes since a time come with their diffs`() {
        val start = System.currentTimeMillis() - 1
        val file = agentEdit()
        val change = runBlocking { HistoryDiffProvider.getInstance(project).findChanges(start, 0) }.single()
        assertEquals(listOf(file.path, AI_CODE_GENERATION), listOf(change.path, change.kind))
        assertEquals("--- before\n+++ after\n@@ -2,1 +2,2 @@\n-two\n+TWO\n+three", change.diff)
        assertEquals(emptyList<Any>(), runBlocking { HistoryDiffProvider.getInstance(project).findChanges(System.currentTimeMillis()) })
    }

    @Test
    fun `a tool's change is stored as hashes and a missing file only logged`() {
        val file = agentEdit()
        runBlocking { processFileChange(project, "${dir.path}/missing.txt", TYPING, null, logger = log) }
        val entry = runBlocking { ProvenanceStorage.getInstance(project).getAllEntriesAfterTimestamp(0).toList() }.single()
        entry as MetadataEntryOfDocumentChange
        assertEquals(listOf(file.path, AI_CODE_GENERATION, before.contentHash(), after.contentHash()),
            listOf(entry.documentPath, entry.kind, entry.oldContentHash, entry.newContentHash))
    }

    @Test
    fun `external loses, newer wins, formatting is skipped, untouched lines are unknown`() {
        val states = listOf("", "a\nb\nc", "a \nb\nc", "a \nb \nc", "a \nb \nc ")
        val steps = listOf(TYPING to TextDiff(0, "", states[1]), EXTERNAL to TextDiff(1, "", " "),
            AI_CODE_GENERATION to TextDiff(4, "", " "), FORMATTER to TextDiff(7, "", " "))
        val timestamps = listOf(1L, 4L, 3L, 5L)
        val changes = steps.mapIndexed { i, (kind, diff) ->
            DocumentChange("x", timestamps[i], kind, states[i].contentHash(), states[i + 1].contentHash(), 0, listOf(diff))
        }
        val lines = SourceAuthorshipProvider.getInstance(project)
            .computeAuthorshipWithEvents("", states[4] + "\nd", changes, emptyList(), VirtualFile("${dir.path}/x")).lines
        assertEquals(listOf(TYPING, AI_CODE_GENERATION, TYPING, UNKNOWN), lines.map { it.kind })
    }

    @Test
    fun `metadata matched by hashes names the kind of a local history step`() {
        val file = VirtualFile(dir.path).createChildData(this, "b.txt")
        file.setBinaryContent("a\n".toByteArray())
        file.setBinaryContent("a\nb\n".toByteArray())
        fun kindOfLine1(vararg metadata: MetadataEntryOfDocumentChange) = SourceAuthorshipProvider.getInstance(project)
            .computeAuthorshipWithEvents("a\n", "a\nb\n", emptyList(), metadata.toList(), file).lines.single().kind
        fun meta(kind: com.intellij.code.provenance.DocumentChangesKind, old: Long) =
            MetadataEntryOfDocumentChange(file.path, 0, kind, old, "a\nb\n".contentHash(), 0)
        assertEquals(EXTERNAL, kindOfLine1())
        assertEquals(AI_CODE_GENERATION, kindOfLine1(meta(AI_CODE_GENERATION, "a\n".contentHash())))
        assertEquals(CLAUDE_CODE_GENERATION, kindOfLine1(meta(CLAUDE_CODE_GENERATION, emptyHash)))
    }
}
