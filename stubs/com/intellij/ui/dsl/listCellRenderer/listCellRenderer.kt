// Stand-in for the host editor: only what this project calls.
package com.intellij.ui.dsl.listCellRenderer

import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.ListCellRenderer

/** What a list cell shows for [value]. */
class LcrRow<T>(val value: T) {
  internal var shownText = ""
  internal var shownIcon: Icon? = null

  fun text(text: String) {
    shownText = text
  }

  fun icon(icon: Icon) {
    shownIcon = icon
  }
}

/** Renders each non-null value as [init] describes it, and null as [nullValue]. */
fun <T> listCellRenderer(nullValue: String = "", init: LcrRow<T & Any>.() -> Unit): ListCellRenderer<T> {
  val label = DefaultListCellRenderer()
  return ListCellRenderer { list, value, index, selected, focused ->
    val row = value?.let { LcrRow<T & Any>(it).apply(init) }
    (label.getListCellRendererComponent(list, row?.shownText ?: nullValue, index, selected, focused) as JLabel).apply { icon = row?.shownIcon }
  }
}
