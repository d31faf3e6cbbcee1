// Stand-in for the host editor: only what this project calls.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.XSourcePosition

abstract class XStackFrame {
  abstract val sourcePosition: XSourcePosition?
}

abstract class XExecutionStack {
  abstract val topFrame: XStackFrame?
}

abstract class XSuspendContext {
  abstract val activeExecutionStack: XExecutionStack?
}

abstract class XValue

class XValueChildrenList {
  val values = ArrayList<XValue>()

  /**
   * The name is dropped, where the platform's list keeps it beside the value.
   */
  fun add(name: String, value: XValue) {
    values.add(value)
  }
}
