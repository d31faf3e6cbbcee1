// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.editor

import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile

interface Document : UserDataHolder {
  val text: String
  val charsSequence: CharSequence get() = text
  val textLength: Int get() = text.length

  fun getLineStartOffset(line: Int): Int = text.lines().take(line).sumOf { it.length + 1 }
}

interface Editor : UserDataHolder {
  val document: Document
  val virtualFile: VirtualFile? get() = null
}

enum class EditorKind { UNTYPED, MAIN_EDITOR, CONSOLE, PREVIEW, DIFF }
