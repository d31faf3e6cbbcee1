// Stand-in for the host editor: only what this project calls.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.psi.PsiDirectory
import java.awt.Component
import javax.swing.JComponent

/** The project view the action is invoked in, with its selected folders. */
interface IdeView {
  val directories: Array<PsiDirectory>
}

class HelpTooltip {
  var description: String? = null
    private set

  fun setDescription(description: String): HelpTooltip = apply { this.description = description }

  /**
   * Only sets the Swing tooltip text, where IntelliJ's HelpTooltip shows its own popup.
   */
  fun installOn(component: JComponent) {
    component.toolTipText = description
  }
}

/** The data around a component: what it and its parents supply, the nearest first. */
class DataManager private constructor() {
  fun getDataContext(component: Component?): DataContext {
    val values = HashMap<String, Any>()
    val sink = object : DataSink {
      override fun <T : Any> set(key: DataKey<T>, data: T?) {
        if (data != null) values.putIfAbsent(key.name, data)
      }
    }
    generateSequence(component) { it.parent }.filterIsInstance<UiDataProvider>().forEach { it.uiDataSnapshot(sink) }
    return DataContext { values[it] }
  }

  companion object {
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance
  }
}
