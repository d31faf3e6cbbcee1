// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.actionSystem

import com.intellij.ide.IdeView
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

enum class ActionUpdateThread { BGT, EDT }

abstract class AnAction(text: String? = null) {
  val templatePresentation = Presentation().also { it.text = text }

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

abstract class ToggleAction(text: String? = null) : AnAction(text) {
  abstract fun isSelected(e: AnActionEvent): Boolean

  abstract fun setSelected(e: AnActionEvent, state: Boolean)

  override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}

abstract class ActionGroup : AnAction() {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(private vararg val actions: AnAction) : ActionGroup() {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = arrayOf(*actions)
}

class Presentation {
  var text: String? = null
  var isEnabled = true
  var isVisible = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) {
      isEnabled = value
      isVisible = value
    }
  private val clientProperties = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: Key<T>): T? = clientProperties[key] as T?

  fun <T> putClientProperty(key: Key<T>, value: T?) {
    if (value == null) clientProperties.remove(key) else clientProperties[key] = value
  }

  fun clone(): Presentation = Presentation().also {
    it.text = text
    it.isEnabled = isEnabled
    it.isVisible = isVisible
    it.clientProperties.putAll(clientProperties)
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
    // Each call makes a new key here, where the platform returns the key already made for that
    // name; lookups here go by the name alone.
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
}

interface UiDataProvider {
  fun uiDataSnapshot(sink: DataSink)
}

class AnActionEvent(val dataContext: DataContext, val place: String, val presentation: Presentation = Presentation()) {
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
  @JvmField val FILE_EDITOR = DataKey.create<FileEditor>("fileEditor")
}

object LangDataKeys {
  @JvmField val IDE_VIEW = DataKey.create<IdeView>("IDEView")
}

interface ActionToolbar {
  val component: JComponent

  fun setTargetComponent(component: JComponent?)
}

/** The registered actions by id, as the plug-in descriptors declare them. */
class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  /**
   * A second action with the same id replaces the first here, where the platform reports the id as
   * already taken.
   */
  fun registerAction(id: String, action: AnAction) {
    actions[id] = action
  }

  fun getAction(id: String): AnAction? = actions[id]

  fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = ActionToolbarImpl(place, group, horizontal)

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}
