/*
 * Project-level service that turns stored provenance entries newer than a timestamp into
 * per-change diffs. It keeps only the valid document-change entries. It then groups them by file
 * and asks generateChangeHistory for the content before and after each change. Finally it formats
 * each pair with calculateDiff and returns the results in the order the entries were read.
 */
package com.intellij.code.provenance.core.providers

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.blame.helpers.generateChangeHistory
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.events.utils.calculateDiff
import com.intellij.code.provenance.core.events.utils.filterValidChanges
import com.intellij.code.provenance.core.events.utils.findVirtualFileByPath
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.toList

@Service(Service.Level.PROJECT)
class HistoryDiffProvider(private val project: Project) {
    companion object {
        fun getInstance(project: Project): HistoryDiffProvider = project.service()
    }

    /**
     * Resolved once, when the service is constructed, and reused by every findChanges call.
     */
    private val storage = ProvenanceStorage.getInstance(project)

    /**
     * Finds the document changes made after the given timestamp.
     * Returns list of FileChange objects with formatted diffs.
     */
    suspend fun findChanges(timestampFrom: Long, contextLineCount: Int = 3): List<FileChange> {
        // The whole flow is collected before filtering, so every matching entry is held in memory
        // at once.
        val allEntries = storage.getAllEntriesAfterTimestamp(timestampFrom).toList()
        val filteredChanges = allEntries
            .filterIsInstance<ProvenanceEntry.DocumentChangeBase>()
            .filterValidChanges()

        // Maps each change to its formatted diff
        val deltasMap = mutableMapOf<ProvenanceEntry.DocumentChangeBase, FileChange?>()

        filteredChanges.groupBy { it.documentPath }
            .forEach { (path, changes) ->
                val file = project.findVirtualFileByPath(path) ?: return@forEach
                val deltas = generateChangeHistory(changes, file, project)
                deltas.forEach { (change, oldContent, newContent) ->
                    if (oldContent != null && newContent != null) {
                        val diffText = calculateDiff(oldContent.toString(), newContent.toString(), contextLineCount)
                        deltasMap[change] = FileChange(change.documentPath, change.timestamp, diffText, change.kind)
                    }
                }
            }
        // Grouping by path loses the interleaving across files, so the result is rebuilt from
        // filteredChanges. For example, A(f1), B(f2), C(f1) is processed as A, C, then B, but is
        // returned as A, B, C.
        return filteredChanges.mapNotNull { deltasMap[it] }
    }
}
