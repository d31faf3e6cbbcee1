// Stand-in for the Python plug-in: only what this project calls.
package com.jetbrains.python

import com.intellij.lang.Language

class PythonLanguage private constructor() : Language("Python") {
  companion object {
    @JvmField
    val INSTANCE = PythonLanguage()
  }
}
