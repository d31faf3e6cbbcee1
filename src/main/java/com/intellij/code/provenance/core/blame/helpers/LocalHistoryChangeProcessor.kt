/*
 * Collects a file's local-history content changes as old-text and hash pairs for the history
 * builder. It relies on changes arriving newest first, and keeps in newContent and newTimestamp
 * the text and time of the version after the change being processed, starting from the current
 * content and the current time. Each ContentChange records its decoded old text, then makes that
 * text the new baseline. A file creation records a step from empty text to the baseline.
 */
package com.intellij.code.provenance.core.blame.helpers

import com.intellij.code.provenance.core.events.detector.VcsKindDetectorEP
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.code.provenance.core.events.utils.decodeOldContent
import com.intellij.code.provenance.core.events.utils.emptyHash
import com.intellij.code.provenance.core.events.utils.isTooBigContent
import com.intellij.history.core.changes.Change
import com.intellij.history.core.changes.ChangeSet
import com.intellij.history.core.changes.ContentChange
import com.intellij.history.core.changes.CreateFileChange
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class LocalHistoryChangeProcessor(
    project: Project,
    currentContent: CharSequence?,
    private val vFile: VirtualFile,
) : AbstractLocalHistoryProcessor(project.locationHash) {
    private var newContent: CharSequence? = currentContent

    private var newTimestamp: Long = System.currentTimeMillis()

    /**
     * Sum of recorded old-text lengths; once isTooBigContent reports it too large, further changes
     * are ignored.
     */
    private var totalContentLength: Int = 0

    private val mutableEvents = mutableListOf<LocalHistoryResult>()

    /**
     * The same list as mutableEvents, typed read-only; read it after collection finishes.
     */
    val localHistoryEvents: List<LocalHistoryResult> get() = mutableEvents

    private fun MutableList<LocalHistoryResult>.addEvent(element: LocalHistoryResult): Boolean {
        totalContentLength += element.oldContent.length
        return add(element)
    }

    override fun processMatchingChange(changeSet: ChangeSet, change: Change, changePath: String) {
        if (isTooBigContent(totalContentLength)) return
        val vcsKind = VcsKindDetectorEP.detectKind(changeSet)
        when (change) {
            is CreateFileChange -> newContent?.let { newContent ->
                // Creation turns empty content into the earliest known content
                mutableEvents.addEvent(
                    LocalHistoryResult(
                        path = changePath,
                        timestamp = newTimestamp,
                        kind = vcsKind,
                        oldContent = "",
                        oldContentHash = emptyHash,
                        newContentHash = newContent.contentHash()
                    )
                )
            }
            is ContentChange -> {
                // Changes whose old text cannot be decoded are skipped without moving the
                // baseline.
                decodeOldContent(change, vFile)?.let { oldContent ->
                    val oldContentHash = oldContent.contentHash()
                    // Null when the current content was unavailable; such an event keeps its old
                    // text but gets no new hash.
                    val newContentHash = newContent?.contentHash()

                    mutableEvents.addEvent(LocalHistoryResult(changePath, newTimestamp, vcsKind,
                        oldContent, oldContentHash, newContentHash))

                    newContent = oldContent
                    // Later events take this change's old time as the timestamp of their newer
                    // side.
                    newTimestamp = change.oldTimestamp
                }
            }
        }
    }
}
