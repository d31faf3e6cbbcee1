// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.actionSystem

import com.intellij.ide.IdeView
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

enum class ActionUpdateThread { BGT, EDT }

abstract class AnAction {
  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

class Presentation {
  var isEnabled = true
  var isVisible = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) {
      isEnabled = value
      isVisible = value
    }
}

/** What the component the action is invoked in provides, by data key name. */
fun interface DataContext {
  fun getData(dataId: String): Any?
}

class DataKey<T> private constructor(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

  companion object {
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

class AnActionEvent(val dataContext: DataContext, val place: String) {
  val presentation = Presentation()
  val project: Project? get() = getData(CommonDataKeys.PROJECT)

  fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)
}

object CommonDataKeys {
  @JvmField val PROJECT = DataKey.create<Project>("project")
  @JvmField val PSI_ELEMENT = DataKey.create<PsiElement>("psi.Element")
}

object PlatformCoreDataKeys {
  @JvmField val MODULE = DataKey.create<Module>("module")
  @JvmField val SELECTED_ITEMS = DataKey.create<Array<Any>>("selectedItems")
}

object LangDataKeys {
  @JvmField val IDE_VIEW = DataKey.create<IdeView>("IDEView")
}
