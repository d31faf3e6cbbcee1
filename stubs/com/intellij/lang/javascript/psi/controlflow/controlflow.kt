// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript.psi.controlflow

import com.intellij.codeInsight.controlflow.ControlFlow
import com.intellij.lang.javascript.psi.JSControlFlowScope

/** Control-flow analysis isn't rebuilt here: the flow built is empty. */
class JSControlFlowBuilder {
  fun buildControlFlow(scope: JSControlFlowScope): ControlFlow = object : ControlFlow {}
}
