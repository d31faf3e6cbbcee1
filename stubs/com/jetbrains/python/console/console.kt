// Stand-in for the Python plug-in: only what this project calls.
package com.jetbrains.python.console

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.debugger.PyDebugProcessWithConsole

/** A debug console: the text printed to it, and the Python console in it where commands are typed. */
class PythonDebugLanguageConsoleView : ConsoleView {
  private val buffer = StringBuffer()
  val text: String get() = buffer.toString()
  val pydevConsoleView = PythonConsoleView()

  /**
   * The content type is dropped and the text only buffered, where the platform's console shows it,
   * styled by its type.
   */
  override fun print(text: String, contentType: ConsoleViewContentType) {
    buffer.append(text)
  }

  override fun attachToProcess(processHandler: ProcessHandler) {
    processHandler.addProcessListener { print(it, ConsoleViewContentType.SYSTEM_OUTPUT) }
  }
}

/** The Python console; it has no file of its own here. */
class PythonConsoleView {
  val virtualFile: VirtualFile? = null

  fun setConsoleCommunication(communication: PythonDebugConsoleCommunication) {}
}

class PyDebugConsoleBuilder(project: Project, sdk: Sdk?) {
  val console: ConsoleView get() = PythonDebugLanguageConsoleView()
}

class PythonDebugConsoleCommunication(project: Project, debugProcess: PyDebugProcessWithConsole?, consoleView: PythonConsoleView)

open class PydevConsoleExecuteActionHandler(consoleView: ConsoleView, processHandler: ProcessHandler, consoleCommunication: PythonDebugConsoleCommunication)

object PyConsoleUtil {
  @JvmStatic
  fun markIPython(file: VirtualFile?) {}
}
