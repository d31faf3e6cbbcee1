/*
 * The line-breakpoint handler of the remote notebook debugger. It passes each breakpoint the IDE
 * adds or removes to the debug process.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint

internal class JupyterRemotePyLineBreakpointHandler(
  private val debugProcess: JupyterRemoteDebugProcess,
) : XBreakpointHandler<XLineBreakpoint<XBreakpointProperties<*>>>() {
  override fun registerBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) = debugProcess.registerBreakpoint(breakpoint)

  /**
   * Temporary and permanent removals are handled the same way.
   */
  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>, temporary: Boolean) =
    debugProcess.unregisterBreakpoint(breakpoint)
}
