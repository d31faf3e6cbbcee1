/*
 * Records a file change made by a tool as provenance metadata. processFileChange resolves the path
 * to a VirtualFile and refreshes it from disk. It then takes the new content either from the
 * caller or by decoding the file, and hashes the old and new content. Next it builds an entry with
 * createToolDocumentChange and stores it through saveToolChange. Lookup misses and missing content
 * end the call with a debug log. Exceptions are logged as warnings instead of propagating.
 */
package com.intellij.code.provenance.core.events.listeners.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.code.provenance.core.events.utils.decodeCurrentContent
import com.intellij.code.provenance.core.events.utils.emptyHash
import com.intellij.code.provenance.core.events.utils.findVirtualFileByPath
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * The path is copied from file.path without being made relative here. Both hashes pass through
 * unchanged, so nulls are accepted even though processFileChange always supplies non-null values.
 */
fun createToolDocumentChange(
    kind: DocumentChangesKind,
    file: VirtualFile,
    oldContentHash: Long?,
    newContentHash: Long?,
    ts: Long,
    duration: Long
): ProvenanceEntry.MetadataEntryOfDocumentChange =
    ProvenanceEntry.MetadataEntryOfDocumentChange(
        fileRelativePath = file.path,
        timestamp = ts,
        documentChangeKind = kind,
        oldHash = oldContentHash,
        newHash = newContentHash,
        durationInMs = duration
    )


/**
 * Each call appends one metadata entry to the project's ProvenanceStorage instance.
 */
fun saveToolChange(project: Project, change: ProvenanceEntry.MetadataEntryOfDocumentChange) {
    ProvenanceStorage.getInstance(project).addMetadata(change)
}

suspend fun processFileChange(
    project: Project, filePath: String, kind: DocumentChangesKind, beforeContent: CharSequence?, afterContent: CharSequence? = null,
    timestamp: Long = System.currentTimeMillis(), duration: Long = 0L, logger: Logger
) {
    val file = project.findVirtualFileByPath(filePath, true)

    // Path lookup failures stop here, before the try block, so nothing is stored.
    if (file == null) {
        logger.debug("File not found or not a file: $filePath")
        return
    }

    try {
        // Force refresh to ensure we have fresh content
        file.refresh(false, false)

        val content =
            afterContent ?: readAction { file.decodeCurrentContent(project) }

        if (content == null) {
            logger.debug("Could not get document for file: $filePath")
            return
        }

        val currentContentHash = content.contentHash()
        val oldContentHash =
            beforeContent?.contentHash() ?: emptyHash

        val change = createToolDocumentChange(
            kind = kind,
            file = file,
            oldContentHash = oldContentHash,
            newContentHash = currentContentHash,
            ts = timestamp,
            duration = duration
        )

        saveToolChange(project, change)
    } catch (e: Exception) {
        logger.warn("Failed to process file change for: $filePath", e)
    }
}
