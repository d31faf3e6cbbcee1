/*
 * Models the records that provenance storage keeps, each with a timestamp. Editor edits with their
 * diffs, changes found in local history, and tool-reported metadata share path, kind, content
 * hashes and duration through DocumentChangeBase, so code such as the line edit-pace computation
 * treats them alike. AI answers stand apart and carry only their text and kind. The three document
 * change classes take their constructor arguments in different orders, so named arguments keep
 * callers from swapping values.
 */
package com.intellij.code.provenance.core

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.events.mergeableEvents.TextDiff

/**
 * Sealed, so a when over entries covers every kind without an else; storage compares this
 * timestamp in getAllEntriesAfterTimestamp, and a null hash in a subclass marks a text as unknown
 * to filterValidChanges.
 */
sealed class ProvenanceEntry(val timestamp: Long) {
    /** A change of the file at [documentPath] from the text hashed [oldContentHash] to the one hashed [newContentHash]. */
    sealed class DocumentChangeBase(
        val documentPath: String, timestamp: Long, val kind: DocumentChangesKind,
        val oldContentHash: Long?, val newContentHash: Long?, val durationInMs: Long,
    ) : ProvenanceEntry(timestamp)

    /** A change made in the editor; [diff] turns the old text into the new one. */
    class DocumentChange(
        documentPath: String, timestamp: Long, kind: DocumentChangesKind, oldContentHash: Long?, newContentHash: Long?,
        durationInMs: Long, val diff: List<TextDiff>,
    ) : DocumentChangeBase(documentPath, timestamp, kind, oldContentHash, newContentHash, durationInMs)

    /** A change found in the editor's local history. */
    class ExternalDocumentChange(
        documentPath: String, durationInMs: Long, timestamp: Long, oldContentHash: Long?, newContentHash: Long?, kind: DocumentChangesKind,
    ) : DocumentChangeBase(documentPath, timestamp, kind, oldContentHash, newContentHash, durationInMs)

    /** What a tool tells of its change of a file; the texts themselves are found in the local history. */
    class MetadataEntryOfDocumentChange(
        fileRelativePath: String, timestamp: Long, documentChangeKind: DocumentChangesKind, oldHash: Long?, newHash: Long?, durationInMs: Long,
    ) : DocumentChangeBase(fileRelativePath, timestamp, documentChangeKind, oldHash, newHash, durationInMs)

    /** The text of an AI answer. */
    class AiContent(val content: String, val kind: DocumentChangesKind, timestamp: Long) : ProvenanceEntry(timestamp)
}
