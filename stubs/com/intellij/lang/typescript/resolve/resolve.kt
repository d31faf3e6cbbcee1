// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.typescript.resolve

import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator

object TypeScriptGenericTypesEvaluator : JSGenericTypesEvaluator {
  @JvmStatic
  fun getInstance() = this
}
