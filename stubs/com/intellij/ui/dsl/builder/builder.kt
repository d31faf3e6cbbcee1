// Stand-in for the host editor: only what this project calls.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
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

/** A panel of rows, top to bottom. */
class Panel internal constructor(internal val dialogPanel: DialogPanel) {
  fun row(init: Row.() -> Unit) = Row().also { dialogPanel.add(it.component) }.apply(init)
}

fun panel(init: Panel.() -> Unit): DialogPanel = Panel(DialogPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }).apply(init).dialogPanel

/** A row of cells, left to right. */
class Row internal constructor() {
  /**
   * Cells flow left to right in each row, not on the shared grid of the platform's UI DSL, so
   * cells of different rows don't line up.
   */
  internal val component = JPanel(FlowLayout(FlowLayout.LEFT, IntelliJSpacingConfiguration().horizontalSmallGap, 0))

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component).also { this.component.add(component) }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
    cell(ComboBox(items).apply { renderer?.let { this.renderer = it } })

  fun placeholder(): Placeholder = Placeholder().also { cell(it.container) }
}

/** A cell of a row: the row's flow layout places it, with the same small gap after each cell. */
class Cell<T : JComponent> internal constructor(val component: T) {
  /**
   * Ignored here, where the platform's UI DSL gives the spare width to this cell's column.
   */
  fun resizableColumn() = this

  /**
   * gap, align and customize return the cell unchanged, where the platform applies the gap,
   * alignment and insets.
   */
  fun gap(rightGap: RightGap) = this

  fun align(alignX: AlignX) = this

  fun customize(gaps: UnscaledGaps) = this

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
