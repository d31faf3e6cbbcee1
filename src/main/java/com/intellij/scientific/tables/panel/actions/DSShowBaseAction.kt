/*
 * Base for the page toggles of a table output; their selected state and updates are computed on
 * the EDT.
 */
package com.intellij.scientific.tables.panel.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.ToggleAction

/** A toggle that shows one page of a table output. */
abstract class DSShowBaseAction : ToggleAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
