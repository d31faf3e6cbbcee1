// Stand-in for the Spring plug-in: only what this project calls.
package com.intellij.spring

import javax.swing.Icon
import javax.swing.ImageIcon

object SpringApiIcons {
  /**
   * An empty icon with no image, where the Spring plug-in's icon draws a picture.
   */
  @JvmField
  val SpringData: Icon = ImageIcon()
}
