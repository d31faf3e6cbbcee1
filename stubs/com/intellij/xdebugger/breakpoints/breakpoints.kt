// Stand-in for the host editor: only what this project calls.
package com.intellij.xdebugger.breakpoints

import com.intellij.xdebugger.XSourcePosition
import java.util.concurrent.CopyOnWriteArrayList

abstract class XBreakpointProperties<T>

class XLineBreakpoint<P : XBreakpointProperties<*>>(val sourcePosition: XSourcePosition) {
  val line: Int get() = sourcePosition.line
}

abstract class XBreakpointHandler<B : Any> {
  abstract fun registerBreakpoint(breakpoint: B)
  abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)
}

class XBreakpointManager {
  internal val breakpoints = CopyOnWriteArrayList<XLineBreakpoint<*>>()

  /**
   * Holds only line breakpoints; the platform's manager returns every breakpoint type.
   */
  val allBreakpoints: Array<XLineBreakpoint<*>> get() = breakpoints.toTypedArray()
}
