// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile

interface Document : UserDataHolder {
  val text: String

  /**
   * A line past the end gives an offset past the text here, where the platform throws.
   */
  fun getLineStartOffset(line: Int): Int = text.lines().take(line).sumOf { it.length + 1 }

  /** Replaces the whole text; the listeners hear of it. */
  fun setText(text: CharSequence)

  fun addDocumentListener(listener: DocumentListener)
}

class EditorFactory {
  fun createDocument(text: CharSequence): Document = DocumentImpl(text)

  companion object {
    @JvmStatic
    fun getInstance() = EditorFactory()
  }
}

interface Editor : UserDataHolder {
  val document: Document
  val virtualFile: VirtualFile? get() = null
}

enum class EditorKind
