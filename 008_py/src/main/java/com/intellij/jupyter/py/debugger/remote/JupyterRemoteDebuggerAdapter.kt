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
  private val seq = AtomicInteger()
  private val cellId get() = JupyterDebugCellIdManager.getInstance(process.getProject()).getCellIdByPosition(process.cellPosition)

  val threads: Collection<PyThreadInfo>
    get() = request("threads")["threads"].asJsonArray.map { it.asJsonObject }.map { PyThreadInfo(it["id"].asString, it["name"].asString, -1) }

  /** Once the kernel session is there: attaches to its debugger, sets the breakpoints, runs the cell and ends the debug session. */
  fun initialRun() {
    process.launch {
      val session = notebookSessionSupplier.await()
      session.addDebugEventListener(::onEvent)
      request("initialize", mapOf("adapterID" to "python"))
      request("attach")
      synchronizeBreakpoints()
      request("configurationDone")
      session.execute(process.cellCode, cellId.path).await()
      process.session.stop()
    }
  }

  private fun onEvent(event: JsonObject) {
    if (event["event"].asString != "stopped") return
    val body = event.getAsJsonObject("body")
    val threadId = body["threadId"].asString
    val reason = StopReason.entries.find { it.name.equals(body["reason"].asString, ignoreCase = true) }
    process.threadSuspended(PyThreadInfo(threadId, threads.find { it.id == threadId }?.name ?: threadId, reason?.ordinal ?: -1), true)
  }

  fun stackFrames(threadId: String): List<PyStackFrameInfo> {
    val converter = JupyterPositionConverter(process.getProject())
    return request("stackTrace", mapOf("threadId" to threadId.toInt()))["stackFrames"].asJsonArray.map { it.asJsonObject }.map {
      PyStackFrameInfo(threadId, it["id"].asString, it["name"].asString, converter.convertPythonToFrame(it["source"].asJsonObject["path"].asString, it["line"].asInt))
    }
  }

  fun evaluate(expression: String, frameId: Int): PyDebugValue {
    val body = request("evaluate", mapOf("expression" to expression, "frameId" to frameId, "context" to "repl"))
    return JupyterRemotePyDebugValue(expression, body["type"]?.asString, body["result"].asString, body["variablesReference"].asInt, 0, process)
  }

  fun loadFrame(frameId: Int): XValueChildrenList = XValueChildrenList().apply {
    request("scopes", mapOf("frameId" to frameId))["scopes"].asJsonArray.forEach { addVariables(it.asJsonObject["variablesReference"].asInt) }
  }

  fun loadVariable(value: PyDebugValue): XValueChildrenList =
    XValueChildrenList().apply { (value as? JupyterRemotePyDebugValue)?.let { addVariables(it.reference) } }

  private fun XValueChildrenList.addVariables(reference: Int) {
    for (variable in request("variables", mapOf("variablesReference" to reference))["variables"].asJsonArray.map { it.asJsonObject }) {
      val name = variable["name"].asString
      add(name, JupyterRemotePyDebugValue(name, variable["type"]?.asString, variable["value"].asString, variable["variablesReference"].asInt, reference, process))
    }
  }

  fun setVariable(variable: JupyterRemotePyDebugValue, expression: String) {
    request("setVariable", mapOf("variablesReference" to variable.parentReference, "name" to variable.name, "value" to expression))
  }

  /** Sends the registered breakpoints to the kernel once its session is there; the session shows those the kernel verified. */
  fun synchronizeBreakpoints() {
    if (!notebookSessionSupplier.isDone) return
    val breakpoints = registeredBreakpoints.toSortedMap()
    val arguments = mapOf("source" to mapOf("path" to cellId.path), "breakpoints" to breakpoints.keys.map { mapOf("line" to it) })
    request("setBreakpoints", arguments)["breakpoints"].asJsonArray.zip(breakpoints.values).forEach { (reply, breakpoint) ->
      if (reply.asJsonObject["verified"].asBoolean) process.session.setBreakpointVerified(breakpoint)
    }
  }

  fun resume(threadId: Int) {
    request("continue", mapOf("threadId" to threadId))
  }

  fun stepOver(threadId: Int) {
    request("next", mapOf("threadId" to threadId))
  }

  fun stepInto(threadId: Int, frameId: Int) {
    request("stepIn", mapOf("threadId" to threadId))
  }

  fun handleStop() {
    if (notebookSessionSupplier.isDone) request("disconnect", mapOf("terminateDebuggee" to false))
  }

  private fun request(command: String, arguments: Map<String, Any> = emptyMap()): JsonObject {
    val request = Gson().toJsonTree(mapOf("seq" to seq.incrementAndGet(), "type" to "request", "command" to command, "arguments" to arguments))
    val response = notebookSessionSupplier.get().debugRequest(request.asJsonObject).get(30, TimeUnit.SECONDS)
    if (!response["success"].asBoolean) throw PyDebuggerException(response["message"].asString)
    return response.getAsJsonObject("body")
  }
}
