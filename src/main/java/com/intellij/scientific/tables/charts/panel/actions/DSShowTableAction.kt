/*
 * Toggle action for the table page that forwards both reading and changing its selected state to
 * DSShowChartAction with ViewPageType.TABLE, so the shared chart logic decides which page shows.
 */
package com.intellij.scientific.tables.charts.panel.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.scientific.tables.panel.actions.DSShowBaseAction

class DSShowTableAction : DSShowBaseAction(), ActionRemoteBehaviorSpecification.Frontend {
  override fun isSelected(e: AnActionEvent): Boolean = DSShowChartAction.isSelected(e, ViewPageType.TABLE)

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    DSShowChartAction.setSelected(e, state, ViewPageType.TABLE)
  }
}
