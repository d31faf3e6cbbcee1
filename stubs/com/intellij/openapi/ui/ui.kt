// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Frame
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPanel

class ValidationInfo(val message: String, val component: JComponent? = null)

/** A modal Swing dialog with OK and Cancel; OK closes it only once [doValidate] passes. */
abstract class DialogWrapper(protected val project: Project?) {
  var title = ""

  /**
   * Does nothing in this stub, unlike the platform's DialogWrapper, where init() builds the dialog
   * and must be called from the subclass constructor.
   */
  protected fun init() {}

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun doValidate(): ValidationInfo? = null

  fun showAndGet(): Boolean {
    TestDialogManager.answer?.let { return it(this) && doValidate() == null }
    var ok = false
    val dialog = JDialog(null as Frame?, title, true)
    val okButton = JButton("OK").apply {
      addActionListener {
        val info = doValidate()
        if (info == null) {
          ok = true
          dialog.dispose()
        }
        else JOptionPane.showMessageDialog(dialog, info.message)
      }
    }
    val buttons = JPanel().apply { add(okButton); add(JButton("Cancel").apply { addActionListener { dialog.dispose() } }) }
    createCenterPanel()?.let { dialog.add(it, BorderLayout.CENTER) }
    dialog.add(buttons, BorderLayout.SOUTH)
    dialog.rootPane.defaultButton = okButton
    dialog.pack()
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
    return ok
  }
}

/** Answers dialogs in tests instead of showing them: given the dialog, fills it and says whether OK is pressed. */
object TestDialogManager {
  @Volatile
  var answer: ((DialogWrapper) -> Boolean)? = null
}

open class ComboBox<E>(items: Collection<E>) : JComboBox<E>(DefaultComboBoxModel(java.util.Vector(items))) {
  @Suppress("UNCHECKED_CAST")
  val item: E get() = selectedItem as E
}

/** A panel built by the UI DSL. */
open class DialogPanel : JPanel()
