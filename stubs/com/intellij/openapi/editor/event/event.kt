// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

/** A change of [document]: [oldFragment] at [offset] replaced by [newFragment]. */
open class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence)

interface DocumentListener {
  fun documentChanged(event: DocumentEvent) {}
}
