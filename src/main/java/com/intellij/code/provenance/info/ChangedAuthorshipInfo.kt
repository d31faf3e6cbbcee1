/*
 * Describes one file's change: its text before (possibly null), its text after, and per-line
 * change kinds.
 */
package com.intellij.code.provenance.info

import com.intellij.openapi.vfs.VirtualFile

interface ChangedAuthorshipInfo {
    val virtualFile: VirtualFile
    val contentBefore: CharSequence?
    val contentAfter: CharSequence
    val lines: List<LineInfo>
}
