/*
 * Attributes editing time to each line of a file's current text. It reads the file's stored
 * document changes, rebuilds each change's before and after texts, and for every line a change
 * wrote that still stands unchanged in the current text, adds that change's duration to that
 * line's total. The result maps zero-based current line numbers to summed milliseconds, in
 * ascending line order.
 */
package com.intellij.code.provenance.core.blame

import com.intellij.code.provenance.core.ProvenanceEntry.DocumentChangeBase
import com.intellij.code.provenance.core.blame.helpers.generateChangeHistory
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.events.utils.decodeCurrentContent
import com.intellij.code.provenance.info.LineEditPaceInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList

@Service(Service.Level.PROJECT)
class LineEditPaceProvider(private val project: Project) {
  companion object {
    fun getInstance(project: Project): LineEditPaceProvider = project.service()
  }

  private data class LineEditPace(override val index: Int, override val totalEditMillis: Long) : LineEditPaceInfo

  /** Per line of the file now, the editing time of the stored changes that wrote it; empty when none is known. */
  suspend fun computeLineEditPace(file: VirtualFile): Map<Int, LineEditPaceInfo> {
    // The flow is collected fully here; only entries whose path equals file.path match, so changes
    // stored under another path are not counted.
    val changes = ProvenanceStorage.getInstance(project).getEntriesByFilePath(file.path)
      .filterIsInstance<DocumentChangeBase>().toList()
    // With no readable current text (deleted, a folder, or over the size cap) there is nothing to
    // map lines onto, so the result is empty.
    val current = file.decodeCurrentContent(project) ?: return emptyMap()
    // Sorted so that mapValues, which keeps iteration order, returns lines in ascending order.
    val totals = sortedMapOf<Int, Long>()
    for ((change, before, after) in generateChangeHistory(changes, file, project)) {
      // A change with no duration or an unknown text can't be attributed, so it adds nothing.
      if (change.durationInMs <= 0 || before == null || after == null) continue
      // Maps each line of this change's after text to its current line, leaving out lines that
      // later changes altered or removed.
      val standing = matchingLines(after, current)
      compareLines(before, after).flatMap { it.startLine2 until it.endLine2 }.mapNotNull { standing[it] }
        .forEach { totals.merge(it, change.durationInMs, Long::plus) }
    }
    return totals.mapValues { (line, millis) -> LineEditPace(line, millis) }
  }

  /** The lines of [from] that stand unchanged in [to], with their numbers there. */
  private fun matchingLines(from: CharSequence, to: CharSequence): Map<Int, Int> {
    val result = mutableMapOf<Int, Int>()
    var line1 = 0
    var line2 = 0
    // The gap before each fragment is equal lines in both texts, paired one to one.
    for (fragment in compareLines(from, to)) {
      while (line1 < fragment.startLine1) result[line1++] = line2++
      line1 = fragment.endLine1
      line2 = fragment.endLine2
    }
    // Pairs the equal tail. Example: 5 lines in from and one fragment with startLine1 1, endLine1
    // 3, endLine2 2 give 0→0, then 3→2 and 4→3.
    while (line1 < from.lines().size) result[line1++] = line2++
    return result
  }
}
