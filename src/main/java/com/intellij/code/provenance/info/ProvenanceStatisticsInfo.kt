/*
 * Bundles one file's authorship change with an Int-keyed map of edit-pace entries.
 */
package com.intellij.code.provenance.info

data class ProvenanceStatisticsInfo(
    val authorshipInfo: ChangedAuthorshipInfo,
    val lineEditPaceInfo: Map<Int, LineEditPaceInfo>
)
