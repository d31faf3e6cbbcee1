/*
 * Defines a toolbar label that marks a table as static output. It is visible only when the table's
 * retriever is not dynamic, and it is never enabled. Its text shows in the toolbar, and it has a
 * help tooltip outside the Jupyter console.
 */
package com.intellij.scientific.tables.panel.actions

import com.intellij.ide.HelpTooltip
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.JUPYTER_CONSOLE_CONTEXT_KEY

class DSStaticOutput : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  init {
    // Makes the toolbar show the action's text, not just an icon.
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = false
    // The label stays hidden when the context has no table or no retriever.
    e.presentation.isVisible = e.getData(DS_TABLE_DATA_KEY)?.tableDataRetrieverFromDataSource?.let {
      !it.isDynamicTable
    } ?: false
    val isJupyterConsole = e.getData(JUPYTER_CONSOLE_CONTEXT_KEY) == true
    // Only outside the Jupyter console does the button get the static-output description as its
    // tooltip.
    if (isJupyterConsole) {
      e.presentation.putClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP, null)
    } else {
      e.presentation.putClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP, HelpTooltip().setDescription(DSTableBundle.message("static.output.description")))
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Label only; the action is always disabled.
  }
}
