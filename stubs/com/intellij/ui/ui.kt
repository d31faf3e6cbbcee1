// Stand-in for the host editor: only what this project calls.
package com.intellij.ui

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import java.awt.BorderLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.ListCellRenderer

object SimpleListCellRenderer {
  @JvmStatic
  fun <T> create(nullValue: String, getter: (T & Any) -> String): ListCellRenderer<T> = listCellRenderer(nullValue) { text(getter(value)) }
}

/** A one-line text field over a [Document]: typing sets the document's text, and its changes show in the field. */
open class EditorTextField(val document: Document, project: Project?) : JPanel(BorderLayout()) {
  /**
   * A plain Swing text field stands in for the platform's embedded editor; typed text reaches the
   * document only when a key is released.
   */
  private val field = JTextField(document.text, 8)

  init {
    add(field)
    field.addKeyListener(object : KeyAdapter() {
      override fun keyReleased(e: KeyEvent) {
        if (field.text != document.text) document.setText(field.text)
      }
    })
    addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        if (field.text != document.text) field.text = document.text
      }
    })
  }

  fun addDocumentListener(listener: DocumentListener) = document.addDocumentListener(listener)

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    field.isEnabled = enabled
  }
}
