/*
 * Supplies the types and helpers that read the platform's local history for provenance.
 * DeltaWithContent pairs a stored change with its rebuilt texts, and LocalHistoryResult describes
 * one history step. AbstractLocalHistoryProcessor narrows the history walk to the current
 * project's change sets before a subclass sees them, and collectFormerFileNames uses it to gather
 * every path that the project's history recorded for a file.
 */
package com.intellij.code.provenance.core.blame.helpers

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceEntry.DocumentChangeBase
import com.intellij.history.core.ChangeProcessor
import com.intellij.history.core.changes.Change
import com.intellij.history.core.changes.ChangeSet
import com.intellij.history.core.collectChanges
import com.intellij.history.integration.LocalHistoryImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A change with the file's texts before and after it, null where unknown. */
data class DeltaWithContent(
    val documentChange: DocumentChangeBase,
    val contentBefore: CharSequence?,
    val contentAfter: CharSequence?,
)

/** A local history step of the file at [path]: [oldContent] became the text hashed [newContentHash] at [timestamp]. */
class LocalHistoryResult(
    val path: String,
    val timestamp: Long,
    val kind: DocumentChangesKind?,
    val oldContent: CharSequence,
    val oldContentHash: Long,
    val newContentHash: Long?,
)

/** Takes the local history changes of a file, newest first, made in the project with [locationHash]. */
abstract class AbstractLocalHistoryProcessor(private val locationHash: String) : ChangeProcessor {
    override fun process(changeSet: ChangeSet, change: Change, changePath: String) {
        // Local history is kept for the whole IDE, so change sets without this project's
        // locationHash are skipped and subclasses never see other projects' changes.
        if (locationHash in changeSet.projectIds) processMatchingChange(changeSet, change, changePath)
    }

    /**
     * Called once per matching change, with the path under which local history recorded that
     * change.
     */
    abstract fun processMatchingChange(changeSet: ChangeSet, change: Change, changePath: String)
}

/**
 * Starts from the current path, then adds each matching change's path; the linked set drops
 * duplicates and keeps first-seen order, so the current path comes first.
 */
fun collectFormerFileNames(project: Project, file: VirtualFile): Set<String> {
    val names = linkedSetOf(file.path)
    val localHistory = LocalHistoryImpl.getInstanceImpl()
    // getPathOrUrl gives the key under which local history files this file's changes.
    localHistory.facade.collectChanges(localHistory.gateway.getPathOrUrl(file), object : AbstractLocalHistoryProcessor(project.locationHash) {
        override fun processMatchingChange(changeSet: ChangeSet, change: Change, changePath: String) {
            names += changePath
        }
    })
    return names
}
