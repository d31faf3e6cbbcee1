// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.editor

import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
  val charsSequence: CharSequence get() = text
  val textLength: Int get() = text.length
}

interface Editor : UserDataHolder {
  val document: Document
}

enum class EditorKind { UNTYPED, MAIN_EDITOR, CONSOLE, PREVIEW, DIFF }
