// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  override var text = text.toString()
    private set
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  /**
   * Unlike the platform's document, setText here needs no write action and sends no
   * beforeDocumentChange call.
   */
  override fun setText(text: CharSequence) {
    this.text = text.toString()
    listeners.forEach { it.documentChanged(DocumentEvent(this, this.text)) }
  }

  override fun addDocumentListener(listener: DocumentListener) {
    listeners.add(listener)
  }
}

class EditorImpl(override val document: Document) : UserDataHolderBase(), Editor
