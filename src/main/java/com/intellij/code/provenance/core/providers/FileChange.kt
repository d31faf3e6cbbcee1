package com.intellij.code.provenance.core.providers

import com.intellij.code.provenance.DocumentChangesKind

/** A change of the file at [path] at [timestamp], as a unified [diff]. */
data class FileChange(val path: String, val timestamp: Long, val diff: String, val kind: DocumentChangesKind)
