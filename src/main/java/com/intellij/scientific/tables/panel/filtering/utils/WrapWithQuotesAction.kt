/*
 * A toggle whose state and effects come entirely from caller callbacks: isSelected asks
 * isQuoteSelected, and setSelected runs the quote or the unquote callback for the new state.
 */
package com.intellij.scientific.tables.panel.filtering.utils

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.util.ui.components.BorderLayoutPanel

/** Toggles quotes around a filter value: selecting wraps the value in quotes, deselecting unwraps it. */
class WrapWithQuotesAction(
  parent: BorderLayoutPanel,
  private val isQuoteSelected: () -> Boolean,
  private val onQuoteSelected: () -> Unit,
  private val onUnquoteSelected: () -> Unit,
) : ToggleAction(DSTableBundle.message("filter.quotes")) {
  /**
   * Updates run on the EDT, so the isQuoteSelected callback is called there.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun isSelected(e: AnActionEvent): Boolean = isQuoteSelected()

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    if (state) onQuoteSelected() else onUnquoteSelected()
  }
}
