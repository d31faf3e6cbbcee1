// Stand-in for the notebook plug-in: only what this project calls. The kernel is not rebuilt: no Python runs here.
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.PrintWriter
import java.net.InetAddress
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * A notebook's kernel session. No Python runs here: the stand-in goes through a cell line by line (lines count from 0),
 * skipping blank and comment lines, and takes `name = value` as setting the variable to the value's text. An attached
 * debugger stops it before a breakpoint line and steps it line by line: the IDE's Python debugger on a socket
 * ([attachDebugger]), or a client of the kernel's debug protocol ([debugRequest], [addDebugEventListener]).
 */
class JupyterNotebookSession {
  private val kernel = Executors.newSingleThreadExecutor { Thread(it, "kernel").apply { isDaemon = true } }
  private val breakpoints = ConcurrentHashMap<String, Set<Int>>()
  private val variables = Collections.synchronizedMap(LinkedHashMap<String, String>())
  private val commands = LinkedBlockingQueue<String>()
  private val eventListeners = CopyOnWriteArrayList<(JsonObject) -> Unit>()

  @Volatile
  private var stop: Pair<String, Int>? = null

  @Volatile
  private var debugger: PrintWriter? = null

  /** Runs [code] as the file [fileName]; completes when the cell has run. */
  fun execute(code: String, fileName: String): CompletableFuture<Unit> = CompletableFuture.supplyAsync({
    var stepping = false
    for ((line, text) in code.lines().withIndex().filter { (_, it) -> it.isNotBlank() && !it.trim().startsWith("#") }) {
      val hit = line in breakpoints[fileName].orEmpty()
      if (hit || stepping) {
        stop = fileName to line
        val reason = if (hit) "breakpoint" else "step"
        // Unlike a Debug Adapter Protocol event, the stopped event built here has no type field.
        debugger?.println("SUSPEND $reason $line $fileName") ?: eventListeners.forEach { it(json(mapOf("reason" to reason, "threadId" to 1), "event" to "stopped")) }
        stepping = commands.take() == "next"
        stop = null
      }
      Regex("""(\w+)\s*=\s*(.+)""").matchEntire(text.trim())?.let { variables[it.groupValues[1]] = it.groupValues[2] }
    }
  }, kernel)

  /**
   * Connects the kernel's debugger to the IDE's on [port] of this machine. The IDE sends `BREAK line file`, `VERSION`
   * (answered once all before it is done), `continue` and `next`; the kernel sends `SUSPEND reason line file`.
   */
  fun attachDebugger(port: Int) {
    val socket = Socket(InetAddress.getLoopbackAddress(), port)
    val out = PrintWriter(socket.getOutputStream(), true).also { debugger = it }
    thread(isDaemon = true) {
      runCatching {
        socket.getInputStream().bufferedReader().forEachLine {
          val words = it.split(' ', limit = 3)
          when (words[0]) {
            "BREAK" -> breakpoints.merge(words[2], setOf(words[1].toInt())) { a, b -> a + b }
            "VERSION" -> out.println(it)
            else -> commands.put(it)
          }
        }
      }
      debugger = null
      detach()
    }
  }

  fun addDebugEventListener(listener: (JsonObject) -> Unit) {
    eventListeners.add(listener)
  }

  /** Answers a request of the debug protocol. */
  fun debugRequest(request: JsonObject): CompletableFuture<JsonObject> {
    val command = request["command"].asString
    val args = request.getAsJsonObject("arguments")
    fun arg(name: String) = args[name].asString
    fun step(next: Boolean) = stop?.let { commands.put(if (next) "next" else "continue"); emptyMap<String, Any>() }
    // Replies carry only body, success and message, without the type, request_seq and command
    // fields of a Debug Adapter Protocol response; evaluate only looks a name up, and stepIn steps
    // like next, where the protocol would enter a called function.
    val body: Map<String, Any>? = when (command) {
      "setBreakpoints" -> args["breakpoints"].asJsonArray.map { it.asJsonObject["line"].asInt }.let { lines ->
        breakpoints[args.getAsJsonObject("source")["path"].asString] = lines.toSet()
        mapOf("breakpoints" to lines.map { mapOf("verified" to true) })
      }
      "threads" -> mapOf("threads" to listOf(mapOf("id" to 1)))
      "stackTrace" -> mapOf("stackFrames" to listOfNotNull(stop?.let { (file, line) -> mapOf("id" to 1, "name" to "<module>", "line" to line, "source" to mapOf("path" to file)) }))
      "scopes" -> mapOf("scopes" to listOf(mapOf("variablesReference" to 1)))
      "variables" -> mapOf("variables" to variables.toMap().filter { arg("variablesReference") == "1" }.map { (name, value) -> mapOf("name" to name, "value" to value, "variablesReference" to 0) })
      "evaluate" -> variables[arg("expression")]?.let { mapOf("result" to it, "variablesReference" to 0) }
      "setVariable" -> mapOf("value" to arg("value")).also { variables[arg("name")] = arg("value") }
      "continue" -> step(false)
      "next", "stepIn" -> step(true)
      "disconnect" -> emptyMap<String, Any>().also { detach() }
      else -> emptyMap()
    }
    return CompletableFuture.completedFuture(json(body ?: emptyMap(), "success" to (body != null), "message" to "Cannot $command now"))
  }

  private fun detach() {
    breakpoints.clear()
    if (stop != null) commands.put("continue")
  }

  private fun json(body: Map<String, Any>, vararg more: Pair<String, Any>): JsonObject =
    Gson().toJsonTree(mapOf("body" to body, *more)).asJsonObject
}
