/*
 * Runs a Python debug session for one notebook cell by passing IDE debugger actions to a
 * JupyterRemoteDebuggerAdapter. The line breakpoint handler calls registerBreakpoint and
 * unregisterBreakpoint. These keep only breakpoints inside the cell's lines, record them in a map
 * taken from the adapter, and then ask the adapter to synchronize. When a thread stops,
 * threadSuspended builds a JupyterRemoteDebugContext and reports either the matching breakpoint or
 * a plain position to the session. Stepping, evaluation and variable access take thread and frame
 * ids from the PyStackFrame and delegate to the adapter. The run starts in sessionInitialized, and
 * stop notifies the session manager that debugging of the cell has finished.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.execution.ExecutionException
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionPath
import com.intellij.jupyter.py.debugger.JupyterCellSourcePosition
import com.intellij.jupyter.py.debugger.JupyterPositionConverter
import com.intellij.jupyter.py.editor.getCellPositionForJupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.ArrayChunkBuilder
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PySourcePosition
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyThreadInfo
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.annotations.Nls

internal class JupyterRemoteDebugProcess @Throws(ExecutionException::class) constructor(
  private val notebookFile: BackedNotebookVirtualFile,
  debugSession: XDebugSession,
  notebookSessionSupplier: CompletableFuture<JupyterNotebookSession>,
  override val cellPointer: NotebookIntervalPointer,
  private val executionConsole: ConsoleView,
) : JupyterCellDebugProcess(debugSession), PyFrameAccessor, CoroutineScope {

  private val debuggerAdapter = JupyterRemoteDebuggerAdapter(this, notebookSessionSupplier)

  private val breakpointHandlers = arrayOf(JupyterRemotePyLineBreakpointHandler(this))

  private val editorsProvider = PyDebuggerEditorsProvider()

  override fun getEditorsProvider(): PyDebuggerEditorsProvider = editorsProvider

  override fun getBreakpointHandlers(): Array<JupyterRemotePyLineBreakpointHandler> = breakpointHandlers

  /**
   * The map is obtained from the adapter, so breakpoints stored here are what
   * synchronizeBreakpoints and the lookup in threadSuspended both see; a second breakpoint on the
   * same key replaces the first.
   */
  private val registeredBreakpoints: ConcurrentHashMap<Int, XLineBreakpoint<*>> = debuggerAdapter.registeredBreakpoints

  /**
   * A cell whose pointer no longer resolves gives empty text, which makes the accepted breakpoint
   * range a single line.
   */
  override val cellCode = cellPointer.get()?.getContentText(notebookFile.file).orEmpty()

  override val virtualFile: VirtualFile = notebookFile.file

  /**
   * When no position is found, an error is reported to the session and construction fails with
   * IllegalStateException, so no process object exists without a cell position. This must stay
   * after cellCode because pySourcePosition reads both.
   */
  override val cellPosition: JupyterCellSourcePosition = getCellPositionForJupyterCell(virtualFile, cellPointer) ?: run {
    session.reportError(JupyterBundle.message("Jupyter.debugger.failed.to.start"))
    error("Cell position is 'null'.")
  }

  /**
   * The added SupervisorJob replaces the Job element of the project-level context, so one failing
   * child coroutine does not cancel its siblings.
   */
  override val coroutineContext: CoroutineContext =
    NotebookDisposable.forProject(getProject()).coroutineContext + SupervisorJob()

  init {
    session.setPauseActionSupported(false)
  }

  /**
   * Returns the console passed in, so the debugger UI shows the same console that printToConsole
   * writes to.
   */
  override fun createConsole(): ConsoleView {
    return executionConsole
  }

  override fun sessionInitialized() {
    debuggerAdapter.initialRun()
  }

  override fun getProject(): Project = session.project

  /**
   * Requires the session's current frame to be a PyStackFrame, because the cast is unchecked;
   * execute and doTrunc are not passed on to the adapter.
   */
  override fun evaluate(expression: String, execute: Boolean, doTrunc: Boolean): PyDebugValue {
    val currentFrame = session.currentStackFrame as PyStackFrame
    return debuggerAdapter.evaluate(expression, currentFrame.frameId.toInt())
  }

  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    if (frame !is PyStackFrame) {
      return null
    }
    return debuggerAdapter.loadFrame(frame.frameId.toInt())
  }

  override fun loadVariable(value: PyDebugValue?): XValueChildrenList? {
    if (value == null) {
      return null
    }
    return debuggerAdapter.loadVariable(value)
  }

  /**
   * Does nothing unless the value came from this remote debugger and the current frame is a remote
   * frame; the frame itself is not passed to the adapter.
   */
  override fun changeVariable(variable: PyDebugValue, expression: String) {
    if (variable !is JupyterRemotePyDebugValue) {
      return
    }
    val frame = session.currentStackFrame
    if (frame !is JupyterRemotePyStackFrame) {
      return
    }
    debuggerAdapter.setVariable(variable, expression)
  }

  override fun getReferrersLoader(): Nothing? = null

  override fun getArrayItems(
    value: PyDebugValue?,
    rowOffset: Int,
    colOffset: Int,
    rows: Int,
    cols: Int,
    format: String?,
  ): ArrayChunk {
    return ArrayChunkBuilder().createArrayChunk()
  }

  override fun getSourcePositionForName(name: String?, parentType: String?): Nothing? = null

  override fun getSourcePositionForType(type: String?): Nothing? = null

  override fun execTableCommand(command: String?, commandType: TableCommandType?, tableCommandParameters: TableCommandParameters?): Nothing? = null

  override fun execTableImageCommand(command: String?, commandType: TableCommandType?, tableCommandParameters: TableCommandParameters?): Nothing? = null

  private fun printToConsole(@Nls text: String) {
    executionConsole.print(text, ConsoleViewContentType.SYSTEM_OUTPUT)
  }

  /**
   * A breakpoint outside the cell or in another file is ignored without synchronizing. Otherwise
   * it is stored under its converted line and the whole set is resynchronized.
   */
  internal fun registerBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) {
    val pySourcePosition = breakpoint.pySourcePosition
    if (pySourcePosition != null) {
      registeredBreakpoints[pySourcePosition.line] = breakpoint
      debuggerAdapter.synchronizeBreakpoints()
    }
  }

  internal fun unregisterBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) {
    val pySourcePosition = breakpoint.pySourcePosition
    if (pySourcePosition != null) {
      registeredBreakpoints.remove(pySourcePosition.line)
      debuggerAdapter.synchronizeBreakpoints()
    }
  }

  // Only breakpoints inside the lines of the debugged cell are converted to Python positions
  private val XLineBreakpoint<*>.pySourcePosition: PySourcePosition?
    get() = sourcePosition
      ?.takeIf { it.file == notebookFile.file && it.file.isValid }
      ?.takeIf { line in cellPosition.start.line..(cellPosition.start.line + cellCode.count { c -> c == '\n' })}
      ?.let { JupyterPositionConverter(getProject()).convertToPython(it) }

  override val threads: Collection<PyThreadInfo>
    get() = debuggerAdapter.threads

  /**
   * With no top frame the method returns without telling the session anything. Stop reasons are
   * compared with StopReason ordinals, so the order of that enum's constants matters.
   */
  override fun threadSuspended(threadInfo: PyThreadInfo, updateSourcePosition: Boolean) {
    val suspendContext = createSuspendContext(threadInfo)
    val topFrame = suspendContext.activeExecutionStack?.topFrame ?: return
    if (threadInfo.stopReason == StopReason.BREAKPOINT.ordinal) {
      val breakpoint = topFrame.sourcePosition?.line?.let { line ->
        registeredBreakpoints[line - cellPosition.start.line]
      }
      if (breakpoint != null) {
        session.breakpointReached(breakpoint, null, suspendContext)
      }
      else {
        JupyterRemoteDebugLog.LOG.info("Stop on breakpoint, but no suitable breakpoint found. Fall back to stop on a position.")
        session.positionReached(suspendContext)
      }
    }
    else if (threadInfo.stopReason == StopReason.STEP.ordinal) {
      session.positionReached(suspendContext)
    }
    else {
      JupyterRemoteDebugLog.LOG.info("Unsupported stop reason '${threadInfo.stopReason}'. Fall back to stop on a position.")
      session.positionReached(suspendContext)
    }
  }

  private fun createSuspendContext(threadInfo: PyThreadInfo): XSuspendContext {
    return JupyterRemoteDebugContext(this, threadInfo, debuggerAdapter)
  }

  /**
   * Contexts not created by this process are ignored. The thread id comes from the top frame, and
   * a top frame that is not a PyStackFrame also results in no action.
   */
  override fun resume(context: XSuspendContext?) {
    if (context !is JupyterRemoteDebugContext) {
      return
    }
    val threadId = (context.activeExecutionStack.topFrame as? PyStackFrame)?.threadId?.toInt() ?: return
    return debuggerAdapter.resume(threadId)
  }

  override fun startStepOver(context: XSuspendContext?) {
    if (context !is JupyterRemoteDebugContext) {
      return
    }
    val threadId = (context.activeExecutionStack.topFrame as? PyStackFrame)?.threadId?.toInt() ?: return
    return debuggerAdapter.stepOver(threadId)
  }

  /**
   * Unlike resume and step over, this passes the top frame's id along with its thread id.
   */
  override fun startStepInto(context: XSuspendContext?) {
    if (context !is JupyterRemoteDebugContext) {
      return
    }
    val frame = (context.activeExecutionStack.topFrame as? PyStackFrame) ?: return
    return debuggerAdapter.stepInto(frame.threadId.toInt(), frame.frameId.toInt())
  }

  override fun startForceStepInto(context: XSuspendContext?) {
    startStepInto(context)
  }

  /**
   * Step out is carried out as a step over of the current thread.
   */
  override fun startStepOut(context: XSuspendContext?) {
    startStepOver(context)
  }

  /**
   * The target position is not used; this only performs a step over.
   */
  override fun runToPosition(position: XSourcePosition, context: XSuspendContext?) {
    startStepOver(context)
  }

  /**
   * The adapter is stopped first. The session manager is notified later on the UI thread, so the
   * disconnect message is usually printed before that notification runs.
   */
  override fun stop() {
    debuggerAdapter.handleStop()

    ApplicationManager.getApplication().invokeLater {
      JupyterDebugSessionManager.getInstance(session.project).debugInSessionFinished(JupyterDebugSessionPath(notebookFile))
    }

    printToConsole("${JupyterBundle.message("debugger.disconnected")}\n")
  }
}
