/*
 * Forms the base of the Flyway actions, usable during indexing as a DumbAwareAction. Without a
 * project the action is hidden and does nothing; with one, update and perform go to the subclass
 * hooks.
 */
package com.intellij.flyway.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory

abstract class FlywayAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    val project = e.project
    if (null == project) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    // The default hook leaves the presentation as it is, so the action stays shown and enabled.
    flywayActionUpdate(e, project)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Returns quietly when the event carries no project.
    doActionPerformed(e, e.project ?: return)
  }

  protected open fun flywayActionUpdate(e: AnActionEvent, project: Project) {}

  protected abstract fun doActionPerformed(e: AnActionEvent, project: Project)

  protected fun isActionInPlace(e: AnActionEvent, place: String): Boolean = e.place == place

  /**
   * True when the event's place is any of places; an empty list never matches.
   */
  protected fun isActionInPlaces(e: AnActionEvent, vararg places: String): Boolean = e.place in places

  /**
   * The first of the folders selected in the IDE view, or null when there is no view or none is
   * selected.
   */
  protected fun getSelectedDirectory(e: AnActionEvent): PsiDirectory? = LangDataKeys.IDE_VIEW.getData(e.dataContext)?.directories?.firstOrNull()
}
