// Stand-in for the host editor: only what this project calls.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

/** A process the IDE runs or attaches to; its listeners get its output. */
abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
  }

  fun notifyTextAvailable(text: String, outputType: Key<*>) {
    listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }
  }
}

fun interface ProcessListener {
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>)
}

class ProcessEvent(val processHandler: ProcessHandler, val text: String)

object ProcessOutputTypes {
  @JvmField
  val SYSTEM = Key.create<Any>("system")
}
