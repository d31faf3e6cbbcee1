// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.project.Project
import javax.swing.JOptionPane

class JBPopupFactory {
  fun <T : Any> createPopupChooserBuilder(items: List<T>) = PopupChooserBuilder(items)

  companion object {
    @JvmStatic
    fun getInstance() = JBPopupFactory()
  }
}

/** A chooser of [items]: a modal Swing choice, or in tests the answer of [TestPopupManager]. */
class PopupChooserBuilder<T : Any>(private val items: List<T>) {
  private var callback: (T) -> Unit = {}

  fun setItemChosenCallback(callback: (T) -> Unit) = apply { this.callback = callback }

  @Suppress("UNCHECKED_CAST")
  fun createPopup() = JBPopup {
    val chosen = TestPopupManager.answer?.invoke(items)
                 ?: JOptionPane.showInputDialog(null, null, null, JOptionPane.PLAIN_MESSAGE, null, items.toTypedArray<Any>(), items.first())
    (chosen as T?)?.let(callback)
  }
}

class JBPopup(private val show: () -> Unit) {
  fun showCenteredInCurrentWindow(project: Project) = show()
}

/** Answers popups in tests instead of showing them: given the items, the one chosen. */
object TestPopupManager {
  @Volatile
  var answer: ((List<Any>) -> Any)? = null
}
