// Stand-in for the host editor: only what this project calls.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListCellRenderer

enum class AlignX { LEFT, RIGHT }

enum class RightGap { SMALL }

class IntelliJSpacingConfiguration {
  val horizontalSmallGap = 6
}

interface Panel {
  fun row(init: Row.() -> Unit): Row
}

/** Builds a panel of rows, top to bottom. */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
  object : Panel {
    override fun row(init: Row.() -> Unit) = Row().also { dialogPanel.add(it.component) }.apply(init)
  }.init()
  return dialogPanel
}

/** A row of cells, left to right. */
class Row internal constructor() {
  internal val component = JPanel(GridBagLayout())
  internal var nextColumn = 0

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(this, component)

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
    cell(ComboBox(items).apply { renderer?.let { this.renderer = it } })

  fun placeholder(): Placeholder = Placeholder().also { cell(it.container) }
}

class Cell<T : JComponent> internal constructor(private val row: Row, val component: T) {
  private val constraints = GridBagConstraints().apply {
    gridx = row.nextColumn++
    anchor = GridBagConstraints.WEST
  }

  init {
    row.component.add(component, constraints)
  }

  private fun update(change: GridBagConstraints.() -> Unit) = apply {
    constraints.change()
    (row.component.layout as GridBagLayout).setConstraints(component, constraints)
  }

  fun resizableColumn() = update {
    weightx = 1.0
    fill = GridBagConstraints.HORIZONTAL
  }

  fun gap(rightGap: RightGap) = update { insets = Insets(insets.top, insets.left, insets.bottom, IntelliJSpacingConfiguration().horizontalSmallGap) }

  fun align(alignX: AlignX) = update { anchor = if (alignX == AlignX.RIGHT) GridBagConstraints.EAST else GridBagConstraints.WEST }

  fun customize(gaps: UnscaledGaps) = update { insets = Insets(gaps.top, gaps.left, gaps.bottom, gaps.right) }

  fun applyToComponent(task: T.() -> Unit) = apply { component.task() }

  /** [listener] hears each change of the combo box's selection. */
  fun onChanged(listener: (T) -> Unit) = apply { (component as JComboBox<*>).addActionListener { listener(component) } }
}

/** A cell whose component can be swapped. */
class Placeholder internal constructor() {
  internal val container = JPanel(BorderLayout())

  var component: JComponent? = null
    set(value) {
      field = value
      container.removeAll()
      value?.let { container.add(it) }
      container.revalidate()
      container.repaint()
    }
}

fun <T : JComponent> Cell<T>.columns(columns: Int): Cell<T> = applyToComponent {
  preferredSize = Dimension(columns * getFontMetrics(font).charWidth('m'), preferredSize.height)
}

/** Shows the property's value as the selection and keeps both in step; a value not among the items gives way to the selection. */
@Suppress("UNCHECKED_CAST")
fun <T> Cell<ComboBox<T>>.bindItem(prop: ObservableMutableProperty<T>): Cell<ComboBox<T>> = applyToComponent {
  selectedItem = prop.get()
  selectedItem?.let { prop.set(it as T) }
  addActionListener { selectedItem?.let { prop.set(it as T) } }
  prop.afterChange { if (selectedItem != it) selectedItem = it }
}
