/*
 * Keeps every provenance entry of a project in memory for the project's lifetime, appended in call
 * order, and never removes any, so the list only grows. Readers get cold flows over it, filtered
 * by file path, by entry type or by time.
 */
package com.intellij.code.provenance.core.events.storage

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.ProvenanceEntry.DocumentChangeBase
import com.intellij.code.provenance.core.ProvenanceEntry.MetadataEntryOfDocumentChange
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import java.util.concurrent.CopyOnWriteArrayList

/** The provenance entries of a project, in memory, in the order they were stored. */
@Service(Service.Level.PROJECT)
class ProvenanceStorage {
    companion object {
        fun getInstance(project: Project): ProvenanceStorage = project.service()
    }

    /**
     * Copy-on-write, so flows can iterate while listeners add: each collection walks a snapshot
     * taken when it starts, and every add copies the whole array.
     */
    private val entries = CopyOnWriteArrayList<ProvenanceEntry>()

    fun add(entry: ProvenanceEntry) {
        entries += entry
    }

    /**
     * Same as add, so metadata entries also appear in getEntriesByFilePath.
     */
    fun addMetadata(entry: MetadataEntryOfDocumentChange) = add(entry)

    /**
     * Exact string match on documentPath; AiContent entries never match, having no path.
     */
    fun getEntriesByFilePath(path: String): Flow<ProvenanceEntry> =
        entries.asFlow().filter { it is DocumentChangeBase && it.documentPath == path }

    /**
     * Only the metadata entries among the path's document changes.
     */
    fun getMetadataEntriesByFilePath(path: String): Flow<MetadataEntryOfDocumentChange> =
        getEntriesByFilePath(path).filterIsInstance()

    /**
     * Strictly later, so an entry stamped exactly timestamp is left out; results follow insertion
     * order, not time order.
     */
    fun getAllEntriesAfterTimestamp(timestamp: Long): Flow<ProvenanceEntry> = entries.asFlow().filter { it.timestamp > timestamp }
}
