// Stand-in for the Python plug-in: only what this project calls.
package com.jetbrains.python.debugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.console.PydevConsoleExecuteActionHandler
import com.jetbrains.python.console.PythonConsoleView
import com.jetbrains.python.console.PythonDebugConsoleCommunication
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType
import java.io.PrintWriter
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** A position as the Python debugger sees it: a file path and a line counted from 1. */
open class PySourcePosition(val file: String, val line: Int)

class PyDebuggerException(message: String) : Exception(message)

open class PyLocalPositionConverter {
  open fun convertToPython(position: XSourcePosition): PySourcePosition = PySourcePosition(position.file.path, position.line + 1)

  open fun convertFromPython(position: PySourcePosition, frameName: String): XSourcePosition? =
    XDebuggerUtil.getInstance().createPosition(LocalFileSystem.getInstance().findFileByPath(position.file), position.line - 1)

  open fun convertPythonToFrame(filePath: String, line: Int): PySourcePosition = PySourcePosition(filePath, line)
}

class PyStackFrameInfo(val threadId: String, val id: String, val name: String, val position: PySourcePosition)

class PyThreadInfo(val id: String, val stopReason: Int)

open class PyStackFrame(frameInfo: PyStackFrameInfo, override val sourcePosition: XSourcePosition?) : XStackFrame() {
  val frameId = frameInfo.id
  val threadId = frameInfo.threadId
}

open class PyDebugValue(val name: String, val value: String?) : XValue()

class ArrayChunk

class ArrayChunkBuilder {
  fun createArrayChunk(): ArrayChunk = ArrayChunk()
}

class PyDebuggerEditorsProvider : XDebuggerEditorsProvider()

interface PyFrameAccessor {
  fun getProject(): Project
  fun evaluate(expression: String, execute: Boolean, doTrunc: Boolean): PyDebugValue
  fun loadFrame(frame: XStackFrame?): XValueChildrenList?
  fun loadVariable(value: PyDebugValue?): XValueChildrenList?
  fun changeVariable(variable: PyDebugValue, expression: String)
  fun getReferrersLoader(): Any?
  fun getArrayItems(value: PyDebugValue?, rowOffset: Int, colOffset: Int, rows: Int, cols: Int, format: String?): ArrayChunk
  fun getSourcePositionForName(name: String?, parentType: String?): XSourcePosition?
  fun getSourcePositionForType(type: String?): XSourcePosition?
  fun execTableCommand(command: String?, commandType: TableCommandType?, tableCommandParameters: TableCommandParameters?): String?
  fun execTableImageCommand(command: String?, commandType: TableCommandType?, tableCommandParameters: TableCommandParameters?): String?
}

interface PyDebugProcessWithConsole

/**
 * The IDE's side of the Python debugger, for a Python process whose debugger connects to [serverSocket]: it sends the
 * breakpoints (`BREAK line file`), `continue` and `next`, and shows where the process stops (`SUSPEND reason line file`).
 */
open class PyDebugProcess(session: XDebugSession, protected val serverSocket: ServerSocket, private val executionConsole: ConsoleView,
                          val processHandler: ProcessHandler) : XDebugProcess(session) {
  open val positionConverter = PyLocalPositionConverter()
  private val breakpoints = ConcurrentHashMap<Pair<String, Int>, XLineBreakpoint<*>>()
  private var out: PrintWriter? = null

  override fun getEditorsProvider() = PyDebuggerEditorsProvider()

  override fun getBreakpointHandlers() = arrayOf(object : XBreakpointHandler<XLineBreakpoint<*>>() {
    // Breakpoints reach the Python process only when it connects; adding or removing one later
    // changes only this map, where the Python plug-in sends each change to the running process.
    override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
      breakpoints[positionConverter.convertToPython(breakpoint.sourcePosition).let { it.file to it.line }] = breakpoint
    }

    override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) {
      breakpoints.values.remove(breakpoint)
    }
  })

  override fun createConsole(): ConsoleView = executionConsole

  /** Waits for the Python process's debugger to connect, hands it the breakpoints, then follows its stops. */
  fun waitForConnect() {
    val socket = serverSocket.accept()
    val writer = PrintWriter(socket.getOutputStream(), true)
    breakpoints.forEach { (position, breakpoint) ->
      writer.println("BREAK ${position.second} ${position.first}")
      session.setBreakpointVerified(breakpoint)
    }
    writer.println("VERSION")
    val input = socket.getInputStream().bufferedReader()
    input.readLine()
    out = writer
    processHandler.notifyTextAvailable("Connected to the debugger\n")
    thread(isDaemon = true) { runCatching { input.forEachLine { suspended(it.split(' ', limit = 4)) } } }
  }

  private fun suspended(message: List<String>) {
    val (_, reason, line, file) = message
    val frame = object : XStackFrame() {
      override val sourcePosition = positionConverter.convertFromPython(positionConverter.convertPythonToFrame(file, line.toInt()), "")
    }
    val context = object : XSuspendContext() {
      override val activeExecutionStack = object : XExecutionStack() {
        override val topFrame = frame
      }
    }
    val breakpoint = breakpoints[file to line.toInt()]
    if (reason == "breakpoint" && breakpoint != null) session.breakpointReached(breakpoint, null, context) else session.positionReached(context)
  }

  override fun resume(context: XSuspendContext?) {
    out?.println("continue")
  }

  /**
   * Only resume and step over reach the Python process; step into, force step into, step out and
   * run to position fall back to the base class's empty methods, where the Python plug-in sends
   * each as a debugger command.
   */
  override fun startStepOver(context: XSuspendContext?) {
    out?.println("next")
  }

  override fun stop() {
    out?.close()
    serverSocket.close()
  }
}

open class PyDebugRunner {
  /** Here the debug console takes no commands, so there is nothing to wire. */
  protected fun initDebugConsole(view: PythonConsoleView, executeActionHandler: PydevConsoleExecuteActionHandler, debugProcess: PyDebugProcessWithConsole?,
                                 processHandler: ProcessHandler, consoleCommunication: PythonDebugConsoleCommunication,
                                 session: XDebugSession): PythonDebugConsoleCommunication = consoleCommunication
}
