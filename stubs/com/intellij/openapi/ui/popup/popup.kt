// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities

class JBPopupFactory {
  fun <T : Any> createPopupChooserBuilder(items: List<T>) = PopupChooserBuilder(items)

  fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?) = ComponentPopupBuilder(content)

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

class ComponentPopupBuilder internal constructor(private val content: JComponent) {
  fun createPopup(): JBPopup = JBPopup(content)
}

/**
 * A popup: [show] shows it centered (a chooser), or [showInCenterOf] shows [content] in a borderless window over a
 * component. Cancelling closes and disposes it.
 */
class JBPopup(val content: JComponent = JPanel(), private val show: () -> Unit = {}) : Disposable {
  private var window: JDialog? = null

  var isDisposed = false
    private set

  fun showCenteredInCurrentWindow(project: Project) = show()

  fun showInCenterOf(component: Component) {
    window = JDialog(SwingUtilities.getWindowAncestor(component)).apply {
      isUndecorated = true
      rootPane.border = BorderFactory.createEtchedBorder()
      add(content)
      pack()
      setLocationRelativeTo(component)
      isVisible = true
    }
  }

  // Packs both ways whatever the flags say, where the platform packs only the chosen dimensions.
  fun pack(width: Boolean, height: Boolean) {
    window?.pack()
  }

  fun cancel() = Disposer.dispose(this)

  override fun dispose() {
    isDisposed = true
    window?.dispose()
  }
}

/** Answers popups in tests instead of showing them: given the items, the one chosen. */
object TestPopupManager {
  @Volatile
  var answer: ((List<Any>) -> Any)? = null
}
