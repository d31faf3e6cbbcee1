// Stand-in for the host editor's chart library: only what this project calls.
package com.intellij.ui.charts

import java.awt.Color
import java.awt.Graphics
import javax.swing.JComponent

/**
 * The chart renderer is not rebuilt: this draws each column of numbers among [columns] as a line over the row
 * number, all on one scale, with the column names as a legend.
 */
class LineChartComponent(columns: Map<String, List<Any?>>) : JComponent() {
  private val series = columns.mapValues { (_, values) -> values.map { (it as? Number)?.toDouble() } }
    .filterValues { values -> values.any { it != null } }

  override fun paintComponent(g: Graphics) {
    val numbers = series.values.flatten().filterNotNull().filter { it.isFinite() }
    val min = numbers.minOrNull() ?: return
    val span = ((numbers.maxOrNull() ?: min) - min).takeIf { it > 0 } ?: 1.0
    val colors = listOf(Color.BLUE, Color.RED, Color.GREEN.darker(), Color.ORANGE, Color.MAGENTA)
    series.entries.forEachIndexed { i, (name, values) ->
      g.color = colors[i % colors.size]
      g.drawString(name, 10, 20 + 15 * i)
      val x = { row: Int -> 10 + row * (width - 20) / maxOf(values.size - 1, 1) }
      val y = { v: Double -> height - 10 - ((v - min) / span * (height - 20)).toInt() }
      values.zipWithNext().forEachIndexed { row, (a, b) ->
        if (a != null && b != null && a.isFinite() && b.isFinite()) g.drawLine(x(row), y(a), x(row + 1), y(b))
      }
    }
  }
}
