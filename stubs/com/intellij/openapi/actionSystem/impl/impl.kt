// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.DataManager
import com.intellij.ide.HelpTooltip
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.util.Key
import java.awt.FlowLayout
import java.util.IdentityHashMap
import javax.swing.AbstractButton
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JToggleButton
import javax.swing.Timer

object ActionButton {
  @JvmField
  val CUSTOM_HELP_TOOLTIP: Key<HelpTooltip> = Key.create("CUSTOM_HELP_TOOLTIP")
}

/**
 * A row (or column) of buttons, one per action of the group, labelled with the action's text. Actions are updated
 * against the target component's data when it is set, after each press and twice a second while the toolbar is shown.
 */
class ActionToolbarImpl(private val place: String, private val group: ActionGroup, horizontal: Boolean) : ActionToolbar {
  private var target: JComponent? = null
  private val presentations = IdentityHashMap<AnAction, Presentation>()
  private val buttons = IdentityHashMap<AnAction, AbstractButton>()

  private val timer = Timer(500) { updateActionsImmediately() }

  override val component: JComponent = object : JPanel() {
    override fun addNotify() {
      super.addNotify()
      updateActionsImmediately()
      timer.start()
    }

    override fun removeNotify() {
      timer.stop()
      super.removeNotify()
    }
  }.apply { layout = if (horizontal) FlowLayout(FlowLayout.LEFT, 2, 0) else BoxLayout(this, BoxLayout.Y_AXIS) }

  override fun setTargetComponent(component: JComponent?) {
    target = component
    updateActionsImmediately()
  }

  private fun event(action: AnAction) =
    AnActionEvent(DataManager.getInstance().getDataContext(target ?: component), place, presentations.getOrPut(action) { action.templatePresentation.clone() })

  fun updateActionsImmediately() {
    for (action in group.getChildren(null)) {
      // A button is made once per action and kept, so one that leaves the group stays in the
      // panel; the platform toolbar rebuilds its buttons from the group's current children.
      val button = buttons.getOrPut(action) {
        (if (action is ToggleAction) JToggleButton() else JButton()).also {
          it.addActionListener { _ ->
            action.actionPerformed(event(action))
            updateActionsImmediately()
          }
          component.add(it)
        }
      }
      val e = event(action)
      action.update(e)
      // Every button shows the action's text here, where the platform toolbar shows the icon and
      // shows text only when SHOW_TEXT_IN_TOOLBAR is set.
      button.text = e.presentation.text
      button.isVisible = e.presentation.isVisible
      button.isEnabled = e.presentation.isEnabled
      if (action is ToggleAction) button.isSelected = action.isSelected(e)
      e.presentation.getClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP)?.installOn(button) ?: run { button.toolTipText = null }
    }
    component.revalidate()
    component.repaint()
  }
}
