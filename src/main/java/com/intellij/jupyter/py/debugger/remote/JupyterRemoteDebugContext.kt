/*
 * Turns a stop of the kernel's debugger into the IDE's suspend context. When the context is built,
 * it asks the adapter once for the stopped thread's frames. It wraps only the first frame,
 * converting its position from the kernel's cell id and line into a notebook position. Debug
 * values keep the protocol's variable references, so their children can be loaded and they can be
 * assigned later.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.py.debugger.JupyterPositionConverter
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo
import com.jetbrains.python.debugger.PyThreadInfo

/** The kernel's stop of one thread; its frames come from the kernel's debugger, mapped to notebook lines. */
internal class JupyterRemoteDebugContext(
  process: JupyterRemoteDebugProcess,
  threadInfo: PyThreadInfo,
  debuggerAdapter: JupyterRemoteDebuggerAdapter,
) : XSuspendContext() {
  override val activeExecutionStack: XExecutionStack = object : XExecutionStack() {
    // The top frame is read eagerly at construction, through a blocking request to the kernel. A
    // stack with no frames gives a null top frame.
    override val topFrame: XStackFrame? = debuggerAdapter.stackFrames(threadInfo.id).firstOrNull()?.let {
      JupyterRemotePyStackFrame(it, JupyterPositionConverter(process.getProject()).convertFromPython(it.position, it.name))
    }
  }
}

/**
 * A Python stack frame whose position has already been converted to the notebook.
 */
class JupyterRemotePyStackFrame(frameInfo: PyStackFrameInfo, position: XSourcePosition?) : PyStackFrame(frameInfo, position)

/** A value from the kernel's debugger: [reference] finds its children, [parentReference] the variables it is one of. */
class JupyterRemotePyDebugValue(name: String, value: String?, val reference: Int, val parentReference: Int) : PyDebugValue(name, value)
