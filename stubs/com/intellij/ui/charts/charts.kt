// Stand-in for the host editor's chart library: only what this project calls.
package com.intellij.ui.charts

import java.awt.Graphics
import javax.swing.JComponent

/** The chart renderer is not rebuilt: this draws each column of numbers among [columns] as a line over the row number, all on one scale. */
class LineChartComponent(columns: Map<String, List<Any?>>) : JComponent() {
  private val series = columns.values.map { values -> values.map { (it as? Number)?.toDouble()?.takeIf { it.isFinite() } } }

  override fun paintComponent(g: Graphics) {
    val numbers = series.flatten().filterNotNull()
    val min = numbers.minOrNull() ?: return
    val span = (numbers.max() - min).takeIf { it > 0 } ?: 1.0
    for (values in series) {
      val x = { row: Int -> 10 + row * (width - 20) / maxOf(values.size - 1, 1) }
      val y = { v: Double -> height - 10 - ((v - min) / span * (height - 20)).toInt() }
      values.zipWithNext().forEachIndexed { row, (a, b) ->
        if (a != null && b != null) g.drawLine(x(row), y(a), x(row + 1), y(b))
      }
    }
  }
}
