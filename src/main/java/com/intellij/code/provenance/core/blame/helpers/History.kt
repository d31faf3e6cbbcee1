/*
 * Rebuilds a file's edit history as deltas that carry the text before and after each change.
 * generateChangeHistory first runs toDeltas, which merges the given changes with events read back
 * from local history, tags each event with a kind and attaches any text already known for its
 * content hashes. applyDiffs then replays each DocumentChange diff from every known text to
 * recover the missing ones. Text is keyed by content hash throughout, so a delta's two sides are
 * linked only through those hashes, and the total text collected is capped.
 */
package com.intellij.code.provenance.core.blame.helpers

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceEntry.DocumentChange
import com.intellij.code.provenance.core.ProvenanceEntry.DocumentChangeBase
import com.intellij.code.provenance.core.ProvenanceEntry.ExternalDocumentChange
import com.intellij.code.provenance.core.ProvenanceEntry.MetadataEntryOfDocumentChange
import com.intellij.code.provenance.core.events.mergeableEvents.applyChanges
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.code.provenance.core.events.utils.decodeCurrentContent
import com.intellij.code.provenance.core.events.utils.emptyHash
import com.intellij.history.core.collectChanges
import com.intellij.history.integration.LocalHistoryImpl
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

private val logger = Logger.getInstance(DeltaWithContent::class.java)

private suspend fun toDeltas(
    changes: List<DocumentChangeBase>,
    vFile: VirtualFile,
    project: Project,
    metadataChanges: List<MetadataEntryOfDocumentChange>,
): List<DeltaWithContent> {
    val localHistoryEvents = mutableListOf<DocumentChangeBase>()

    // Keyed by the (old hash, new hash) pair; if two metadata entries share a pair, the later one
    // wins.
    val metadataByHash = metadataChanges.associateBy { it.oldContentHash to it.newContentHash }

    // Seeded so that any delta starting from the empty hash, such as a file creation, has known
    // before-text.
    val contentByHash = mutableMapOf<Long, CharSequence?>(emptyHash to "")

    val currentContent = readAction {
        vFile.decodeCurrentContent(project)
    }

    // When the current content is null, no entry is added and only text recovered from history is
    // known.
    currentContent?.let { contentByHash[it.contentHash()] = it }

    val localHistory = LocalHistoryImpl.getInstanceImpl()

    val processor = LocalHistoryChangeProcessor(project, currentContent, vFile)

    localHistory.facade?.let { localHistoryFacade ->
        val pathOrUrl = localHistory.gateway.getPathOrUrl(vFile)
        localHistoryFacade.collectChanges(pathOrUrl, processor)
    }

    // Only old text is stored here, because each event's new text is the old text of the next
    // newer event or the current content, which is already mapped.
    processor.localHistoryEvents.forEach { contentChange ->
        contentByHash[contentChange.oldContentHash] = contentChange.oldContent
        val directMatch = metadataByHash[contentChange.oldContentHash to contentChange.newContentHash]?.kind
        // Fallback for metadata recorded as starting from empty content, matched on the new hash
        // alone.
        val agenticMatch = metadataByHash[emptyHash to contentChange.newContentHash]?.kind
        // Events whose newer text was unknown have no new hash and are dropped.
        contentChange.newContentHash?.let { newHash ->
            val kind = directMatch ?: agenticMatch ?: contentChange.kind ?: DocumentChangesKind.EXTERNAL
            localHistoryEvents += ExternalDocumentChange(
                contentChange.path, 0, contentChange.timestamp,
                contentChange.oldContentHash, newHash, kind
            )
        }
    }

    // The given changes come first, then history events; either side's text is null when no hash
    // matched.
    return (changes + localHistoryEvents).map {
        DeltaWithContent(it, contentByHash[it.oldContentHash], contentByHash[it.newContentHash])
    }
}

private fun applyDiffs(deltas: List<DeltaWithContent>): List<DeltaWithContent> {
    // Only DocumentChange entries carry a diff, so only they can derive text; other deltas just
    // receive text by hash at the end.
    val fromHash: MutableMap<Long, MutableList<DeltaWithContent>> = linkedMapOf()
    deltas.forEach {
        if (it.documentChange is DocumentChange) {
            it.documentChange.oldContentHash?.let { hash ->
                fromHash.getOrPut(hash) { mutableListOf() } += it
            }
        }
    }

    val contentByHash: MutableMap<Long, CharSequence> = linkedMapOf()

    // Holds hashes whose text became known and whose outgoing diffs still need replaying; a hash
    // is enqueued only on its first add, so the loop ends.
    val queue = ArrayDeque<Long>()

    var totalContentLength: Int = 0

    fun add(content: CharSequence?, hash: Long?) {
        // The check runs before adding, so the total can exceed the limit by one text's length;
        // after that, all further text is dropped.
        if (totalContentLength > MAX_CONTENT_LENGTH) return
        if (content == null || hash == null) return
        contentByHash.compute(hash) { _, old ->
            when {
                old == null -> {
                    queue.add(hash)
                    totalContentLength += content.length
                    content
                }
                // Keeps the first text stored for a hash; contentEqual is needed because !=
                // between different CharSequence types can report a difference even for the same
                // characters.
                old != content -> {
                    // Same hash already stored with different text
                    if (!old.contentEqual(content)) logger.warn("Probable hash collision for hash = '$hash'")
                    old
                }
                else -> old
            }
        }
    }

    // Seeded in time order, so for a hash seen more than once the earliest text is the one kept.
    deltas.sortedBy { it.documentChange.timestamp }.forEach {
        add(it.contentBefore, it.documentChange.oldContentHash)
        add(it.contentAfter, it.documentChange.newContentHash)
    }

    while (queue.isNotEmpty()) {
        if (totalContentLength > MAX_CONTENT_LENGTH) break
        // removeLast makes the walk depth-first. Example: delta A goes from h1 (text known) to h2,
        // and delta B from h2 to h3 with no text; h1 is popped, A's diff yields h2's text and
        // queues h2, then B yields h3.
        val current = queue.removeLast()
        val contentBefore = contentByHash[current] ?: continue
        // Hashes with no outgoing DocumentChange have nothing to replay.
        val list = fromHash[current] ?: continue
        list.forEach {
            val change = it.documentChange as DocumentChange
            val appliedContent = change.diff.applyChanges(contentBefore)
            // Replayed text is stored under the recorded new hash without recomputing its hash.
            add(appliedContent, change.newContentHash)
        }
    }

    return deltas.map {
        // Text already on the delta takes precedence over derived text.
        val contentBefore = it.contentBefore ?: contentByHash[it.documentChange.oldContentHash]
        val contentAfter = it.contentAfter ?: contentByHash[it.documentChange.newContentHash]
        it.copy(
            contentBefore = contentBefore,
            contentAfter = contentAfter,
        )
    }
}

/**
 * metadataChanges defaults to empty, which leaves kinds to local-history detection or EXTERNAL.
 */
suspend fun generateChangeHistory(
    changes: List<DocumentChangeBase>,
    vFile: VirtualFile,
    project: Project,
    metadataChanges: List<MetadataEntryOfDocumentChange> = emptyList(),
): List<DeltaWithContent> {
    val deltas = toDeltas(changes, vFile, project, metadataChanges)
    return applyDiffs(deltas)
}

// Character-wise comparison used to detect hash collisions
private fun CharSequence.contentEqual(other: CharSequence) = contentEquals(other)

/**
 * Limit on the total characters applyDiffs keeps.
 */
private const val MAX_CONTENT_LENGTH: Int = 200_000_000
