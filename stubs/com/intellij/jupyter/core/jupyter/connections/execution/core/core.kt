// Stand-in for the notebook plug-in: only what this project calls.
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
 * A notebook's kernel session. No Python runs here: the stand-in kernel goes through a cell line by line, skipping blank
 * and comment lines, and takes a line `name = value` as setting that variable to the value's text. Cell lines count
 * from 0. An attached debugger stops it before a breakpoint line and steps it line by line: the IDE's Python debugger on
 * a socket ([attachDebugger]), or a client of the kernel's debug protocol ([debugRequest], [addDebugEventListener]).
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
    for ((line, text) in code.lines().withIndex()) {
      val statement = text.trim()
      if (statement.isEmpty() || statement.startsWith("#")) continue
      val hit = line in breakpoints[fileName].orEmpty()
      if (hit || stepping) stepping = pause(fileName, line, if (hit) "breakpoint" else "step")
      Regex("""(\w+)\s*=\s*(.+)""").matchEntire(statement)?.let { variables[it.groupValues[1]] = it.groupValues[2] }
    }
  }, kernel)

  private fun pause(file: String, line: Int, reason: String): Boolean {
    stop = file to line
    debugger?.println("SUSPEND $reason $line $file")
      ?: eventListeners.forEach { it(json(mapOf("type" to "event", "event" to "stopped", "body" to mapOf("reason" to reason, "threadId" to 1)))) }
    val command = commands.take()
    stop = null
    return command == "next"
  }

  /**
   * Connects the kernel's debugger to the IDE's, listening on [port] of this machine. The IDE sends `BREAK line file`,
   * `VERSION` (answered once all before it is done), `continue` and `next`; the kernel sends `SUSPEND reason line file`.
   */
  fun attachDebugger(port: Int) {
    val socket = Socket(InetAddress.getLoopbackAddress(), port)
    val out = PrintWriter(socket.getOutputStream(), true)
    debugger = out
    thread(isDaemon = true, name = "kernel debugger") {
      runCatching {
        socket.getInputStream().bufferedReader().forEachLine { message ->
          val words = message.split(' ', limit = 3)
          when (words[0]) {
            "BREAK" -> breakpoints.merge(words[2], setOf(words[1].toInt())) { a, b -> a + b }
            "VERSION" -> out.println("VERSION")
            else -> commands.put(message)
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
    val args = request.getAsJsonObject("arguments") ?: JsonObject()
    val paused = stop != null
    val body: Any? = when (command) {
      "initialize", "attach", "configurationDone" -> emptyMap<String, Any>()
      "setBreakpoints" -> {
        val lines = args["breakpoints"].asJsonArray.map { it.asJsonObject["line"].asInt }
        breakpoints[args["source"].asJsonObject["path"].asString] = lines.toSet()
        mapOf("breakpoints" to lines.map { mapOf("verified" to true, "line" to it) })
      }
      "threads" -> mapOf("threads" to listOf(mapOf("id" to 1, "name" to "MainThread")))
      "stackTrace" -> mapOf("stackFrames" to listOfNotNull(stop?.let { (file, line) ->
        mapOf("id" to 1, "name" to "<module>", "line" to line, "source" to mapOf("path" to file))
      }))
      "scopes" -> mapOf("scopes" to listOf(mapOf("name" to "Locals", "variablesReference" to 1)))
      "variables" -> mapOf("variables" to (if (args["variablesReference"].asInt == 1) variables.toMap() else emptyMap()).map { (name, value) ->
        mapOf("name" to name, "value" to value, "variablesReference" to 0)
      })
      "evaluate" -> variables[args["expression"].asString]?.let { mapOf("result" to it, "variablesReference" to 0) }
      "setVariable" -> args["value"].asString.let { variables[args["name"].asString] = it; mapOf("value" to it) }
      "continue", "stepOut" -> if (paused) emptyMap<String, Any>().also { commands.put("continue") } else null
      "next", "stepIn" -> if (paused) emptyMap<String, Any>().also { commands.put("next") } else null
      "disconnect" -> emptyMap<String, Any>().also { detach() }
      else -> null
    }
    val message = if (command == "evaluate") "NameError: name '${args["expression"].asString}' is not defined" else "Cannot $command now"
    return CompletableFuture.completedFuture(json(mapOf("type" to "response", "command" to command, "success" to (body != null),
                                                        "body" to (body ?: emptyMap<String, Any>()), "message" to message)))
  }

  private fun detach() {
    breakpoints.clear()
    if (stop != null) commands.put("continue")
  }

  private fun json(value: Map<String, Any>): JsonObject = Gson().toJsonTree(value).asJsonObject
}
