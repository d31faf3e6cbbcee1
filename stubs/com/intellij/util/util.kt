// Stand-in for the host editor: only what this project calls.
package com.intellij.util

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.psi.PsiElement

class IncorrectOperationException(message: String) : RuntimeException(message)

object PsiNavigateUtil {
  /** Opens the element's file in the editor. */
  @JvmStatic
  fun navigate(element: PsiElement?) {
    val file = element?.containingFile ?: return
    // Only the file opens; the platform also moves the caret to the element.
    FileEditorManager.getInstance(file.project).openFileEditor(OpenFileDescriptor(file.project, file.virtualFile), true)
  }
}

object PlatformUtils {
  /** From the platform prefix the host was started with (`-Didea.platform.prefix=…`). */
  @JvmStatic
  fun isDataSpell(): Boolean = System.getProperty("idea.platform.prefix") == "DataScience"
}
