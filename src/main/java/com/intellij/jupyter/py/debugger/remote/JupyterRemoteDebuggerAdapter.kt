/*
 * Drives the kernel's debugger with debug-protocol requests and replies carried by the notebook
 * kernel session. initialRun follows the protocol's start-up order (initialize, attach,
 * breakpoints, configurationDone) and then runs the cell. The other methods serve the IDE's debug
 * UI by turning replies into threads, frames, values and breakpoint states. Every request first
 * waits for the kernel session and then blocks for its reply. Stopped events arrive through a
 * listener and suspend that thread in the IDE.
 */
package com.intellij.jupyter.py.debugger.remote

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.py.debugger.JupyterDebugCellIdManager
import com.intellij.jupyter.py.debugger.JupyterPositionConverter
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyStackFrameInfo
import com.jetbrains.python.debugger.PyThreadInfo
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch

/** Speaks the kernel's debug protocol for [process]: debug requests and events carried by the kernel session. */
internal class JupyterRemoteDebuggerAdapter(
  private val process: JupyterRemoteDebugProcess,
  private val notebookSessionSupplier: CompletableFuture<JupyterNotebookSession>,
) {
  /** The cell's breakpoints, by line from the cell's start. */
  val registeredBreakpoints = ConcurrentHashMap<Int, XLineBreakpoint<*>>()
  /**
   * Request sequence numbers start at 1 and rise by one per request, from any thread.
   */
  private val seq = AtomicInteger()
  /**
   * The id is looked up on each use. The manager gives a position the same id every time, so the
   * path stays fixed for the cell.
   */
  private val cellId get() = JupyterDebugCellIdManager.getInstance(process.getProject()).getCellIdByPosition(process.cellPosition)

  /**
   * Each kernel thread keeps its id as a string. Its stop reason is -1, since none is known here.
   */
  val threads: Collection<PyThreadInfo> get() = request("threads").list("threads").map { PyThreadInfo(it["id"].asString, -1) }

  /** Once the kernel session is there: attaches to its debugger, sets the breakpoints, runs the cell and ends the debug session. */
  fun initialRun() {
    process.launch {
      val session = notebookSessionSupplier.await()
      // The listener is added before any request, so no stopped event from this run is missed.
      session.addDebugEventListener(::onEvent)
      request("initialize", mapOf("adapterID" to "python"))
      request("attach")
      // Breakpoints go after attach and before configurationDone, which is where the debug
      // protocol places configuration.
      synchronizeBreakpoints()
      request("configurationDone")
      // The cell runs under the same path its breakpoints were set for, so the kernel can match
      // them.
      session.execute(process.cellCode, cellId.path).await()
      // The session ends once the cell's execution has completed.
      process.session.stop()
    }
  }

  private fun onEvent(event: JsonObject) {
    // Only stopped events are handled; every other event is ignored.
    if (event["event"].asString != "stopped") return
    val body = event.getAsJsonObject("body")
    val id = body["threadId"].asString
    // The reason is matched case-insensitively, so "breakpoint" gives BREAKPOINT, whose ordinal is
    // 1. A reason outside the enum, such as "pause", gives -1.
    val reason = StopReason.entries.find { it.name.equals(body["reason"].asString, ignoreCase = true) }
    process.threadSuspended(PyThreadInfo(id, reason?.ordinal ?: -1), true)
  }

  /**
   * The string thread id is turned back into a number for the request, so a non-numeric id throws.
   */
  fun stackFrames(threadId: String): List<PyStackFrameInfo> = request("stackTrace", mapOf("threadId" to threadId.toInt())).list("stackFrames").map {
    // Each frame's source path (the cell id) and its line are converted into a notebook position.
    val position = JupyterPositionConverter(process.getProject()).convertPythonToFrame(it.getAsJsonObject("source")["path"].asString, it["line"].asInt)
    PyStackFrameInfo(threadId, it["id"].asString, it["name"].asString, position)
  }

  fun evaluate(expression: String, frameId: Int): PyDebugValue {
    val body = request("evaluate", mapOf("expression" to expression, "frameId" to frameId, "context" to "repl"))
    // The reply's variables reference lets the result's children be loaded later. The parent is 0,
    // since an evaluated expression was not listed under any variable reference.
    return JupyterRemotePyDebugValue(expression, body["result"].asString, body["variablesReference"].asInt, 0)
  }

  fun loadFrame(frameId: Int): XValueChildrenList =
    XValueChildrenList().apply { request("scopes", mapOf("frameId" to frameId)).list("scopes").forEach { addVariables(it["variablesReference"].asInt) } }

  fun loadVariable(value: PyDebugValue): XValueChildrenList =
    XValueChildrenList().apply { (value as? JupyterRemotePyDebugValue)?.let { addVariables(it.reference) } }

  private fun XValueChildrenList.addVariables(reference: Int) = request("variables", mapOf("variablesReference" to reference)).list("variables").forEach {
    val name = it["name"].asString
    // Each child records the reference it was listed under, which setVariable later sends as the
    // list to assign in.
    add(name, JupyterRemotePyDebugValue(name, it["value"].asString, it["variablesReference"].asInt, reference))
  }

  fun setVariable(variable: JupyterRemotePyDebugValue, expression: String) {
    // Assigns by name within the list the variable was loaded from. The new value's text is sent
    // exactly as given.
    request("setVariable", mapOf("variablesReference" to variable.parentReference, "name" to variable.name, "value" to expression))
  }

  /** Sends the registered breakpoints once the kernel session is there; the debug session shows those the kernel verified. */
  fun synchronizeBreakpoints() {
    // Before the kernel session exists, nothing is sent. initialRun calls this method again once
    // the session is there, so breakpoints registered early are not lost.
    if (!notebookSessionSupplier.isDone) return
    val breakpoints = registeredBreakpoints.toSortedMap()
    // The protocol replaces all breakpoints of a source, so the whole set is sent each time, and
    // an empty set clears them.
    val arguments = mapOf("source" to mapOf("path" to cellId.path), "breakpoints" to breakpoints.keys.map { mapOf("line" to it) })
    request("setBreakpoints", arguments).list("breakpoints").zip(breakpoints.values).forEach { (reply, breakpoint) ->
      if (reply["verified"].asBoolean) process.session.setBreakpointVerified(breakpoint)
    }
  }

  fun resume(threadId: Int) {
    request("continue", mapOf("threadId" to threadId))
  }

  fun stepOver(threadId: Int) {
    // Step over is the protocol's next request.
    request("next", mapOf("threadId" to threadId))
  }

  fun stepInto(threadId: Int, frameId: Int) {
    request("stepIn", mapOf("threadId" to threadId))
  }

  fun handleStop() {
    // Disconnects while leaving the kernel running. Nothing is sent if the kernel session never
    // came.
    if (notebookSessionSupplier.isDone) request("disconnect", mapOf("terminateDebuggee" to false))
  }

  private fun request(command: String, arguments: Map<String, Any> = emptyMap()): JsonObject {
    // Each request gets the next sequence number.
    val request = Gson().toJsonTree(mapOf("seq" to seq.incrementAndGet(), "type" to "request", "command" to command, "arguments" to arguments))
    // Blocks the calling thread until the kernel session is ready, then for up to 30 seconds for
    // the reply. A late reply throws the future's timeout exception.
    val response = notebookSessionSupplier.get().debugRequest(request.asJsonObject).get(30, TimeUnit.SECONDS)
    // A failed reply becomes a PyDebuggerException carrying the kernel's message.
    if (!response["success"].asBoolean) throw PyDebuggerException(response["message"].asString)
    return response.getAsJsonObject("body")
  }

  /**
   * Returns the elements of the named array as objects. An element that is not an object throws.
   */
  private fun JsonObject.list(name: String) = getAsJsonArray(name).map { it.asJsonObject }
}
