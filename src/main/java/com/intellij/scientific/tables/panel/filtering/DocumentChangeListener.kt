package com.intellij.scientific.tables.panel.filtering

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener

/**
 * Passes every document change to the owning filter expression.
 */
internal class DocumentChangeListener(private val owner: DSSingleFilterExpression) : DocumentListener {
  override fun documentChanged(event: DocumentEvent) {
    owner.onDocumentChanged(event)
  }
}
