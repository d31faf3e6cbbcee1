// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.notebooks.jupyter.core.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object JupyterCoreIcons {
  @JvmField
  val JupyterNotebook: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
}
