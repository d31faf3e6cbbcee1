/*
 * Classifies local history change sets by kind through an extension point. The companion asks each
 * registered detector in extension list order and takes the first non-null answer, and the
 * built-in detector calls a change set VCS when its activity id is that of a known VCS action.
 */
package com.intellij.code.provenance.core.events.detector

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.events.detection.actions.VCS
import com.intellij.history.core.changes.ChangeSet
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Tells the kind of a local history change set, or null when the detector doesn't know it.
 */
interface VcsKindDetectorEP {
    fun detectKind(changeSet: ChangeSet): DocumentChangesKind?

    companion object {
        // Detectors register under this id in plugin descriptors.
        val EP_NAME = ExtensionPointName.create<VcsKindDetectorEP>("com.intellij.code.provenance.vcsKindDetector")

        // Null when no detector is registered or none knows the change set; later detectors are
        // not asked once one answers.
        fun detectKind(changeSet: ChangeSet): DocumentChangesKind? =
            EP_NAME.extensionList.firstNotNullOfOrNull { it.detectKind(changeSet) }
    }
}

/** A change set made by one of the [VCS] actions is a VCS change. */
class VcsActionKindDetector : VcsKindDetectorEP {
    /**
     * Compares the change set's activity id with the action id of every VCS entry; otherwise null,
     * leaving the decision to other detectors.
     */
    override fun detectKind(changeSet: ChangeSet): DocumentChangesKind? =
        DocumentChangesKind.VCS.takeIf { VCS.entries.any { it.actionId == changeSet.activityId } }
}
