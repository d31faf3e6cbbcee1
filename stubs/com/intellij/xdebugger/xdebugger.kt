// Stand-in for the host editor: only what this project calls.
package com.intellij.xdebugger

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

/** A line of a file (lines count from 0). */
interface XSourcePosition {
  val file: VirtualFile
  val line: Int
}

private data class XSourcePositionImpl(override val file: VirtualFile, override val line: Int) : XSourcePosition

abstract class XDebugProcess(val session: XDebugSession) {
  abstract fun getEditorsProvider(): XDebuggerEditorsProvider
  abstract fun getBreakpointHandlers(): Array<out XBreakpointHandler<*>>
  abstract fun createConsole(): ConsoleView
  open fun sessionInitialized() {}
  open fun resume(context: XSuspendContext?) {}
  open fun startStepOver(context: XSuspendContext?) {}
  open fun startStepInto(context: XSuspendContext?) {}
  open fun startForceStepInto(context: XSuspendContext?) {}
  open fun startStepOut(context: XSuspendContext?) {}
  open fun runToPosition(position: XSourcePosition, context: XSuspendContext?) {}
  abstract fun stop()
}

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}

interface XDebugSessionListener {
  fun sessionPaused() {}
  fun sessionStopped() {}
}

class XDebugSession internal constructor(val project: Project) {
  lateinit var debugProcess: XDebugProcess
    private set
  lateinit var consoleView: ConsoleView
    private set
  private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()
  private var stopped = false
  val verifiedBreakpoints = CopyOnWriteArraySet<XLineBreakpoint<*>>()

  @Volatile
  var suspendContext: XSuspendContext? = null
    private set

  /** The breakpoint of the last stop; null when the process stopped elsewhere. */
  @Volatile
  var reachedBreakpoint: XLineBreakpoint<*>? = null
    private set

  val currentStackFrame: XStackFrame? get() = suspendContext?.activeExecutionStack?.topFrame

  @Suppress("UNCHECKED_CAST")
  internal fun start(process: XDebugProcess) {
    debugProcess = process
    consoleView = process.createConsole()
    project.messageBus.syncPublisher(XDebuggerManager.TOPIC).processStarted(process)
    for (breakpoint in XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints) {
      process.getBreakpointHandlers().forEach { (it as XBreakpointHandler<XLineBreakpoint<*>>).registerBreakpoint(breakpoint) }
    }
    process.sessionInitialized()
  }

  fun addSessionListener(listener: XDebugSessionListener) {
    listeners.add(listener)
  }

  /**
   * Ignored here, where the platform enables or disables its pause action by this flag.
   */
  fun setPauseActionSupported(isSupported: Boolean) {}

  /**
   * Only printed to standard error, where the platform shows the message to the user as a
   * notification.
   */
  fun reportError(message: String) {
    System.err.println(message)
  }

  fun setBreakpointVerified(breakpoint: XLineBreakpoint<*>) {
    verifiedBreakpoints.add(breakpoint)
  }

  /**
   * The log message is ignored and the session always pauses, returning nothing, where the
   * platform reports whether to suspend.
   */
  fun breakpointReached(breakpoint: XLineBreakpoint<*>, evaluatedLogMessage: String?, suspendContext: XSuspendContext) = paused(suspendContext, breakpoint)

  fun positionReached(suspendContext: XSuspendContext) = paused(suspendContext, null)

  private fun paused(context: XSuspendContext, breakpoint: XLineBreakpoint<*>?) {
    reachedBreakpoint = breakpoint
    suspendContext = context
    listeners.forEach { it.sessionPaused() }
  }

  fun resume() {
    val context = suspendContext ?: return
    suspendContext = null
    debugProcess.resume(context)
  }

  fun stop() {
    synchronized(this) {
      if (stopped) return
      stopped = true
    }
    debugProcess.stop()
    listeners.forEach { it.sessionStopped() }
  }
}

interface XDebuggerManagerListener {
  fun processStarted(debugProcess: XDebugProcess) {}
}

class XDebuggerManager(private val project: Project) {
  val breakpointManager = XBreakpointManager()

  /** No tab is shown here. */
  fun startSessionAndShowTab(sessionName: String, icon: Icon?, contentToReuse: Any?, showToolWindowOnSuspendOnly: Boolean,
                             starter: XDebugProcessStarter): XDebugSession =
    XDebugSession(project).apply { start(starter.start(this)) }

  companion object {
    @JvmField
    val TOPIC = Topic(XDebuggerManagerListener::class.java)

    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager = project.service()
  }
}

class XDebuggerUtil private constructor() {
  fun createPosition(file: VirtualFile?, line: Int): XSourcePosition? = file?.let { XSourcePositionImpl(it, line) }

  /**
   * Only the manager's list changes: a running session's breakpoint handlers are not told, where
   * the platform registers or unregisters the breakpoint with them.
   */
  fun toggleLineBreakpoint(project: Project, file: VirtualFile, line: Int) {
    val breakpoints = XDebuggerManager.getInstance(project).breakpointManager.breakpoints
    breakpoints.find { it.sourcePosition.file == file && it.line == line }?.let { breakpoints.remove(it) }
      ?: breakpoints.add(XLineBreakpoint<XBreakpointProperties<*>>(XSourcePositionImpl(file, line)))
  }

  companion object {
    private val instance = XDebuggerUtil()

    @JvmStatic
    fun getInstance(): XDebuggerUtil = instance
  }
}
