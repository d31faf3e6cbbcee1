// Stand-in for the host editor: only what this project calls.
package com.intellij.execution.process

import java.util.concurrent.CopyOnWriteArrayList

/** A process the IDE runs or attaches to; its listeners get its output. */
abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

  fun addProcessListener(listener: (String) -> Unit) {
    listeners.add(listener)
  }

  /**
   * Takes no output type, unlike IntelliJ's notifyTextAvailable.
   */
  fun notifyTextAvailable(text: String) = listeners.forEach { it(text) }
}
