// Stand-in for the host editor: only what this project calls.
package com.intellij.util.ui

import java.awt.Color
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object JBUI {
  object Borders {
    @JvmStatic
    fun empty(): Border = EmptyBorder(0, 0, 0, 0)

    /**
     * Offsets are plain pixels, where the platform scales them by the UI scale.
     */
    @JvmStatic
    fun empty(offsets: Int): Border = EmptyBorder(offsets, offsets, offsets, offsets)
  }
}

object UIUtil {
  @JvmStatic
  fun getTextFieldBackground(): Color = UIManager.getColor("TextField.background")
}
