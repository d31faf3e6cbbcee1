// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.jupyter.py.psi

import com.intellij.lang.Language
import com.jetbrains.python.PythonLanguage

class JupyterPyDialect private constructor() : Language("JupyterPython", PythonLanguage.INSTANCE) {
  companion object {
    @JvmField
    val INSTANCE = JupyterPyDialect()
  }
}
