// Stand-in for the host editor: only what this project calls.
package com.intellij.ui.dsl.listCellRenderer

import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.ListCellRenderer

/** What a list cell shows for [value]: the text and icon of its [label]. */
class LcrRow<T>(val value: T, private val label: JLabel) {
  fun text(text: String) {
    label.text = text
  }

  fun icon(icon: Icon) {
    label.icon = icon
  }
}

/** Renders each non-null value as [init] describes it, and null as [nullValue]. */
fun <T> listCellRenderer(nullValue: String = "", init: LcrRow<T & Any>.() -> Unit): ListCellRenderer<T> {
  val renderer = DefaultListCellRenderer()
  return ListCellRenderer { list, value, index, selected, focused ->
    (renderer.getListCellRendererComponent(list, nullValue, index, selected, focused) as JLabel).apply {
      icon = null
      value?.let { LcrRow(it, this).init() }
    }
  }
}
