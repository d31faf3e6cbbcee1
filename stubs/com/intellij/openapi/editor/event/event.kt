// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

/** A change of [document] that put [newFragment] in. */
class DocumentEvent(val document: Document, val newFragment: CharSequence)

interface DocumentListener {
  fun documentChanged(event: DocumentEvent) {}
}
