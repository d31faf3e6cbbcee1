// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.UserDataHolderBase

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  override var text: String = text.toString()
}

class EditorImpl(override val document: Document) : UserDataHolderBase(), Editor
