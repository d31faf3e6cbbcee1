// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.jupyter.core.jupyter

import java.util.ResourceBundle

object JupyterBundle {
  @JvmStatic
  fun message(key: String): String = ResourceBundle.getBundle("messages.JupyterBundle").getString(key)
}
