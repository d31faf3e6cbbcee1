// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.notebooks.jupyter.core.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object JupyterCoreIcons {
  /**
   * An ImageIcon with no image here, unlike the plug-in's, which shows the notebook icon.
   */
  @JvmField
  val JupyterNotebook: Icon = ImageIcon()
}
