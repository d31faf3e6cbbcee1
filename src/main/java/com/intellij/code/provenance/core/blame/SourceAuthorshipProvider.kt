package com.intellij.code.provenance.core.blame

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceBundle
import com.intellij.code.provenance.core.ProvenanceEntry.DocumentChangeBase
import com.intellij.code.provenance.core.ProvenanceEntry.MetadataEntryOfDocumentChange
import com.intellij.code.provenance.core.blame.helpers.collectFormerFileNames
import com.intellij.code.provenance.core.blame.helpers.generateChangeHistory
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.events.utils.runInSuspendContext
import com.intellij.code.provenance.core.events.utils.toList
import com.intellij.code.provenance.info.ChangedAuthorshipInfo
import com.intellij.code.provenance.info.LineInfo
import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.util.Range
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.firstOrNull
import org.jetbrains.annotations.TestOnly

@Service(Service.Level.PROJECT)
class SourceAuthorshipProvider(private val project: Project) {
    companion object {
        private val log = logger<SourceAuthorshipProvider>()

        fun getInstance(project: Project): SourceAuthorshipProvider = project.service()
    }

    private fun getProvenanceStorage(): ProvenanceStorage = ProvenanceStorage.getInstance(project)

    private fun <T> runSuspendable(action: suspend CoroutineScope.() -> T): T {
        return runInSuspendContext(project, ProvenanceBundle.message("provenance.authorship.compute.action.label"), action)
    }

    /**
     * Checks if the given file tracks its authorship.
     *
     * Tracking of a file is based on its path instead of the file.
     */
    fun tracksAuthorship(virtualFile: VirtualFile): Boolean {
        return tracksAuthorship(virtualFile.path)
    }

    /**
     * Checks if the given file tracks its authorship.
     *
     * Tracking of a file is based on its path instead of the file.
     */
    fun tracksAuthorship(path: String): Boolean {
        return runSuspendable {
            // One stored entry under this exact path is enough. Only the path is looked up here,
            // without former names.
            getProvenanceStorage().getEntriesByFilePath(path).firstOrNull() != null
        }
    }

    /**
     * Compute authorship for lines in a changed document.
     *
     * This operation can be slow.
     *
     * @param lines New line numbers that should be analyzed.
     * @param contentAfter New file content.
     * @param vFile Source file identity.
     * @return Map from line number to information about the changed kind.
     */
    fun computeAuthorship(lines: Iterable<Int>, contentAfter: CharSequence,
                          vFile: VirtualFile): Map<Int, DocumentChangesKind> {
        return runSuspendable {
            val changes = collectProvenanceEntries(vFile)
            doComputeAuthorship(lines, contentAfter, changes, vFile)
        }
    }

    /**
     * Compute the authorship for all changed lines of a document.
     *
     * This operation can be slow.
     *
     * @param contentBefore Old file content.
     * @param contentAfter New file content.
     * @param vFile Source file identity.
     * @return Calculated authorship for all changed or added lines.
     */
    fun computeAuthorshipInfo(contentBefore: CharSequence, contentAfter: CharSequence, vFile: VirtualFile): ChangedAuthorshipInfo {
        val diffLines = compareLines(contentBefore, contentAfter)
            .flatMap { it.startLine2 until it.endLine2 }
        return computeAuthorshipInfo(diffLines, contentBefore, contentAfter, vFile)
    }

    /**
     * Compute the authorship for the given lines of a document.
     *
     * The operation can be slow.
     *
     * @param lines New line numbers that should be analyzed.
     * @param contentBefore Old file content.
     * @param contentAfter New file content.
     * @param vFile Source file identity.
     * @return Calculated authorship for all changed or added lines.
     */
    fun computeAuthorshipInfo(lines: Iterable<Int>, contentBefore: CharSequence,
                              contentAfter: CharSequence, vFile: VirtualFile): ChangedAuthorshipInfo {
        // This reads entries from storage through computeAuthorship; contentBefore only goes along
        // into the result.
        return ChangedAuthorshipInfoImpl(vFile, contentBefore, contentAfter,
            computeAuthorship(lines, contentAfter, vFile)
                .map { (line, kind) -> LineInfo(line, kind) })
    }

    /**
     * Compute authorship for all changed lines in a changed document.
     *
     * This operation can be slow.
     *
     * @param contentBefore Old file content.
     * @param contentAfter New file content.
     * @param vFile Source file identity.
     * @return Calculated authorship for all changed or added lines.
     */
    fun computeAuthorship(contentBefore: CharSequence, contentAfter: CharSequence,
                          vFile: VirtualFile): ChangedAuthorshipInfo {
        return runSuspendable {
            val changes = collectProvenanceEntries(vFile)
            val lines = doComputeAuthorship(contentBefore, contentAfter, changes, vFile)
            ChangedAuthorshipInfoImpl(vFile,
                contentBefore, contentAfter,
                lines.map { (line, kind) -> LineInfo(line, kind) })
        }
    }

    /**
     * Compute authorship for all changed lines in a changed document.
     *
     * Unlike [computeAuthorship], this method takes into account the provided changes, and does not read them from the
     * provenance storage.
     *
     * This operation can be slow.
     *
     * @param contentBefore Old file content.
     * @param contentAfter New file content.
     * @param changes Document change events to use for authorship computation.
     * @param metadata Metadata entries to use for authorship computation.
     * @param vFile Source file identity.
     * @return Calculated authorship for all changed or added lines.
     */
    @TestOnly
    fun computeAuthorshipWithEvents(contentBefore: CharSequence, contentAfter: CharSequence,
                                    changes: List<DocumentChangeBase>, metadata: List<MetadataEntryOfDocumentChange>,
                                    vFile: VirtualFile): ChangedAuthorshipInfo {
        return runSuspendable {
            // The given changes and metadata are used as they are; nothing is read from storage or
            // from former paths.
            val lines = doComputeAuthorship(contentBefore, contentAfter, ChangesWithMetadata(changes, metadata), vFile)
            ChangedAuthorshipInfoImpl(vFile,
                contentBefore, contentAfter,
                lines.map { (line, kind) -> LineInfo(line, kind) })
        }
    }

    /**
     * Load the stored provenance entries of a file with all its names.
     */
    private suspend fun collectProvenanceEntries(file: VirtualFile): ChangesWithMetadata {
        // Entries are read under every former path too, so history recorded before a rename still
        // counts.
        val fileNames = collectFormerFileNames(project, file)
        val allEntries = fileNames.flatMap {
            getProvenanceStorage()
                .getEntriesByFilePath(it)
                .filterIsInstance<DocumentChangeBase>()
                .toList(50_000)
        }

        // Metadata is gathered under every former path as well, to line up with the change entries
        // above.
        val metadataEntries = fileNames.flatMap { getProvenanceStorage().getMetadataEntriesByFilePath(it).toList(50_000) }
        return ChangesWithMetadata(allEntries, metadataEntries)
    }

    /**
     * Bundle for entries of changes and metadata.
     */
    private data class ChangesWithMetadata(
        val changes: List<DocumentChangeBase>,
        val metadata: List<MetadataEntryOfDocumentChange>
    )

    private suspend fun doComputeAuthorship(contentFrom: CharSequence, contentTo: CharSequence,
                                            changes: ChangesWithMetadata,
                                            virtualFile: VirtualFile): Map<Int, DocumentChangesKind> {
        /**
         * Each fragment adds its new-side lines. A pure deletion has startLine2 == endLine2 and
         * adds no lines.
         */
        val diffLines = compareLines(contentFrom, contentTo)
            .flatMap { it.startLine2 until it.endLine2 }
        return doComputeAuthorship(diffLines, contentTo, changes, virtualFile)
    }

    /**
     * @param lines New line numbers that should be analyzed.
     */
    private suspend fun doComputeAuthorship(lines: Iterable<Int>, contentAfter: CharSequence,
                                            changesWithMetadata: ChangesWithMetadata,
                                            vFile: VirtualFile): Map<Int, DocumentChangesKind> {
        /**
         * Helper class to store latest change reason and kind info.
         *
         * **Implementation note**: the class semantics handles the priority of the kinds.
         * [EXTERNAL][DocumentChangesKind.EXTERNAL]-changes are stored in a separate field and are only used
         * when no other reason is known.
         */
        class KindInfo {
            var reason: DocumentChangeBase? = null
            var externalReason: DocumentChangeBase? = null

            /**
             * A non-external reason is preferred; externalReason is used only when no other reason
             * was recorded.
             */
            val best: DocumentChangeBase?
                get() = reason ?: externalReason

            val bestKind: DocumentChangesKind
                get() = best?.kind ?: DocumentChangesKind.UNKNOWN

            private infix fun DocumentChangeBase.better(than: DocumentChangeBase?): Boolean {
                // The first accepted change always wins over null. After that only a strictly
                // newer timestamp replaces it, so on a tie the change seen first is kept.
                return than == null || timestamp > than.timestamp
            }

            /**
             * Update stored kind in the [struct][KindInfo].
             */
            fun update(change: DocumentChangeBase) {
                // Changes that don't affect authorship are ignored
                if (!change.kind.affectsAuthorship)
                    return

                // EXTERNAL goes in its own slot so that any non-external reason outranks it,
                // whatever the timestamps.
                if (change.kind == DocumentChangesKind.EXTERNAL) {
                    if (change better externalReason)
                        externalReason = change
                } else {
                    if (change better reason)
                        reason = change
                }
            }
        }

        // Generate the history of changes for the given file.
        val states = generateChangeHistory(
            changesWithMetadata.changes, vFile, project,
            changesWithMetadata.metadata
        )

        val comparisonManager = ComparisonManager.getInstance()
        // Only requested lines get an entry. Any line no change reaches reports UNKNOWN.
        val lineChangeKind = lines.associateWithTo(mutableMapOf()) { KindInfo() }
        // With no requested lines this is 1, and nothing gets updated.
        val maxCommittedLine = (lineChangeKind.keys.maxOrNull() ?: 0) + 1

        /// Loop over the change history to find out what kind of change each line received. For this we use the
        /// intermediate states of the file to match their lines with the lines of the final content.
        states.forEach { (change, prevState, state) ->
            if (!change.kind.affectsAuthorship || prevState == null || state == null)
                return@forEach

            // Compute the matching lines between this intermediate file state and the final one.
            // Later this map will be used to translate the intermediate states to lines of the
            // last file version.
            val mapStateLineToCommit = coroutineToIndicator { indicator ->
                val lineFragments = comparisonManager.compareLines(state, contentAfter,
                    ComparisonPolicy.IGNORE_WHITESPACES, indicator)
                // Ranges here pair unchanged lines, with side 1 as the intermediate state and side
                // 2 as the final content. The tail range stops at maxCommittedLine, one past the
                // highest requested line, so later final lines are never mapped; they could not
                // pass the filter below anyway.
                val ranges = computeMatchingLines(lineFragments, maxCommittedLine)
                ranges
                    .flatMap { range ->
                        (range.start2 until range.end2).zip(range.start1 until range.end1)
                    }
                    .associate { (commitLine, stateLine) -> Pair(stateLine, commitLine) }
            }

            val diffToPrevious = coroutineToIndicator {
                compareLines(prevState, state)
            }

            // These are the lines this change added or modified, as new-side lines of prevState →
            // state, moved to final line numbers. Lines that don't survive to the end, or weren't
            // requested, drop out.
            val commitLines = diffToPrevious
                .flatMap { it.startLine2 until it.endLine2 }
                .mapNotNull { mapStateLineToCommit[it] }
                .filter { lineChangeKind.containsKey(it) }
            for (line in commitLines) {
                lineChangeKind[line]?.update(change)
            }
        }

        // Each line's result is the newest non-external reason, or else the newest EXTERNAL one,
        // or else UNKNOWN.
        return lineChangeKind.mapValues { it.value.bestKind }
    }

    /**
     * Compute the matching lines of two texts by their difference.
     *
     * Lines that do not appear in the file changes are considered to be unchanged, i.e. matches.
     *
     * @param changedFragments Line differences of the two files (old file first, new file second).
     * @param linesCount2 The line count of the second file.
     */
    private fun computeMatchingLines(changedFragments: List<LineFragment>, linesCount2: Int): List<Range> {
        var currentPos1 = 0
        var currentPos2 = 0
        val result = mutableListOf<Range>()
        for (fragment in changedFragments) {
            // Fragments are expected to be sorted and non-overlapping; a violation is only logged
            // and the loop carries on.
            if (currentPos1 > fragment.startLine1)
                log.info("[CodeProvenance] Line fragment inconsistency: ${fragment.startLine1} > ${currentPos1}")

            // Unchanged gaps should be the same length on both sides. When they are not, the range
            // still gets added, and the zip in the caller pairs only up to the shorter side.
            if (fragment.startLine1 - currentPos1 != fragment.startLine2 - currentPos2)
                log.info("[CodeProvenance] Line fragment mismatch: ${fragment.startLine1} - ${fragment.endLine1} != ${fragment.startLine2} - ${fragment.endLine2}")

            if (currentPos1 < fragment.startLine1)
                result.add(Range(currentPos1, fragment.startLine1, currentPos2, fragment.startLine2))

            currentPos1 = fragment.endLine1
            currentPos2 = fragment.endLine2
        }

        if (currentPos2 < linesCount2) {
            // The trailing unchanged block is assumed to be the same length on both sides. For
            // example, with one fragment 2..3 → 2..4 and linesCount2 = 6, the ranges are (0..2 →
            // 0..2) and (3..5 → 4..6).
            result.add(Range(currentPos1, currentPos1 + linesCount2 - currentPos2, currentPos2, linesCount2))
        }

        return result
    }
}
