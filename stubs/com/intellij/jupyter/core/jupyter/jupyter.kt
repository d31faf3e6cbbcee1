// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.jupyter.core.jupyter

import java.text.MessageFormat
import java.util.ResourceBundle

object JupyterBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any): String = MessageFormat.format(ResourceBundle.getBundle("messages.JupyterBundle").getString(key), *params)
}
