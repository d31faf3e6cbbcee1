// Stand-in for the host editor: only what this project calls.
package com.intellij.ui

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.ListCellRenderer

class SimpleListCellRenderer<T> private constructor(private val nullValue: String, private val getter: (T & Any) -> String) : ListCellRenderer<T> {
  private val label = DefaultListCellRenderer()

  override fun getListCellRendererComponent(list: JList<out T>?, value: T?, index: Int, selected: Boolean, focused: Boolean) =
    label.getListCellRendererComponent(list, value?.let(getter) ?: nullValue, index, selected, focused)

  companion object {
    @JvmStatic
    fun <T> create(nullValue: String, getter: (T & Any) -> String): SimpleListCellRenderer<T> = SimpleListCellRenderer(nullValue, getter)
  }
}

/** A one-line text field over a [Document]: typing sets the document's text, and its changes show in the field. */
open class EditorTextField(val document: Document, project: Project?) : JPanel(BorderLayout()) {
  private val field = JTextField(document.text, 8)
  private var syncing = false

  init {
    add(field)
    field.document.addDocumentListener(object : javax.swing.event.DocumentListener {
      override fun insertUpdate(e: javax.swing.event.DocumentEvent) = sync { document.setText(field.text) }
      override fun removeUpdate(e: javax.swing.event.DocumentEvent) = sync { document.setText(field.text) }
      override fun changedUpdate(e: javax.swing.event.DocumentEvent) {}
    })
    addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) = sync { field.text = document.text }
    })
  }

  private fun sync(action: () -> Unit) {
    if (syncing) return
    syncing = true
    try {
      action()
    }
    finally {
      syncing = false
    }
  }

  fun addDocumentListener(listener: DocumentListener) = document.addDocumentListener(listener)

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    field.isEnabled = enabled
  }
}
