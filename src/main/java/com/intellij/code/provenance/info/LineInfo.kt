/*
 * Immutable value pairing a line index with its DocumentChangesKind classification.
 */
package com.intellij.code.provenance.info

import com.intellij.code.provenance.DocumentChangesKind

data class LineInfo(val index: Int, val kind: DocumentChangesKind)
