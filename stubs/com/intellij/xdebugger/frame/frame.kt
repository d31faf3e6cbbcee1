// Stand-in for the host editor: only what this project calls.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.XSourcePosition

abstract class XStackFrame {
  open val sourcePosition: XSourcePosition? get() = null
}

abstract class XExecutionStack(val displayName: String) {
  abstract val topFrame: XStackFrame?
}

abstract class XSuspendContext {
  open val activeExecutionStack: XExecutionStack? get() = null
}

abstract class XValue

class XValueChildrenList {
  private val children = ArrayList<Pair<String, XValue>>()

  fun add(name: String, value: XValue) {
    children.add(name to value)
  }

  fun size(): Int = children.size
  fun getName(i: Int): String = children[i].first
  fun getValue(i: Int): XValue = children[i].second
}
