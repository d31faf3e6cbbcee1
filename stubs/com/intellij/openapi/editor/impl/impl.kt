// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  private var content = text.toString()
  override val text: String get() = content
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  override fun setText(text: CharSequence) {
    val old = content
    content = text.toString()
    listeners.forEach { it.documentChanged(DocumentEvent(this, 0, old, content)) }
  }

  override fun addDocumentListener(listener: DocumentListener) {
    listeners.add(listener)
  }
}

class EditorImpl(override val document: Document) : UserDataHolderBase(), Editor
