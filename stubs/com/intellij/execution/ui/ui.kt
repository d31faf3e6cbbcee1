// Stand-in for the host editor: only what this project calls.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler

interface ConsoleView {
  fun print(text: String, contentType: ConsoleViewContentType)

  fun attachToProcess(processHandler: ProcessHandler)
}

class ConsoleViewContentType private constructor() {
  companion object {
    /**
     * The only content type here; IntelliJ also has NORMAL_OUTPUT and ERROR_OUTPUT.
     */
    @JvmField
    val SYSTEM_OUTPUT = ConsoleViewContentType()
  }
}
