/*
 * Drives notebook debugging end to end on a two-cell Python notebook: cell 0 sets r, and cell 1
 * holds a comment and three assignments. The debug helper toggles line breakpoints, subscribes to
 * every started debug process and turns pause and stop into true and false on one shared queue.
 * paused() waits up to ten seconds for the next such event. The tests cover picking the local or
 * remote runner by SDK path, local and kernel sessions, and converting between notebook lines and
 * per-cell Python positions.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.debugger.common.*
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.py.debugger.common.PythonJupyterDebugRunner
import com.intellij.jupyter.py.debugger.remote.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.*
import com.jetbrains.python.console.PythonDebugLanguageConsoleView
import com.jetbrains.python.debugger.PyThreadInfo
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class JupyterDebugTest {
  private val dir = Files.createTempDirectory("nb").toFile()
  private val project = Project(dir.path)
  private val file = notebook("python")
  private val notebook = BackedNotebookVirtualFile.takeBackend(file)
  /**
   * true means the session paused, false that it stopped or that the session-end callback given to
   * the runner fired.
   */
  private val events = LinkedBlockingQueue<Boolean>()

  private fun notebook(language: String) = VirtualFile(dir.resolve("$language.ipynb").apply {
    // The kernelspec language decides which providers accept the notebook; the R notebook built
    // later must suit none.
    writeText("""{"cells": [{"cell_type": "code", "source": "r = 2"}, {"cell_type": "code", "source": ["# area\n", "a = r * r\n", "b = a\n", "c = b"]}],
      "metadata": {"kernelspec": {"language": "$language"}}}""")
  }.path)

  private fun sdk(home: String) = object : Sdk {
    override val homePath = home
  }

  private fun debug(runner: NotebookDebugRunner, vararg lines: Int): XDebugSession {
    lines.forEach { XDebuggerUtil.getInstance().toggleLineBreakpoint(project, file, it) }
    project.messageBus.connect().subscribe(XDebuggerManager.TOPIC, object : XDebuggerManagerListener {
      override fun processStarted(debugProcess: XDebugProcess) = debugProcess.session.addSessionListener(object : XDebugSessionListener {
        override fun sessionPaused() = events.put(true)
        override fun sessionStopped() = events.put(false)
      })
    })
    // The session debugs only the second cell, reached through an interval pointer.
    val pointer = JupyterHelper.getIntervalPointer(project, notebook, notebook.notebook.cellLines.intervals[1])
    // The runner's completion callback also puts false, so the end of a session can produce more
    // than one false.
    return runner.createDebugSession(project, pointer, file, runner.connectionNotifier) { events.put(false) }
  }

  /**
   * The !! turns a ten-second timeout into a failure instead of a null result.
   */
  private fun paused() = events.poll(10, TimeUnit.SECONDS)!!

  private fun console(session: XDebugSession) = (session.consoleView as PythonDebugLanguageConsoleView).text.trim()

  @AfterEach
  fun close() = Disposer.dispose(project)

  @Test
  fun `the provider that suits the notebook hands out its one runner`() {
    val providers = listOf(PythonJupyterDebugRunner(), PythonJupyterRemoteDebugRunner())
    val r = BackedNotebookVirtualFile.takeBackend(notebook("r"))
    // For each SDK the list holds three values: local suits, remote suits, and any suits the R
    // notebook. A local path gives true, false, false; an ssh path gives false, true, false.
    assertEquals(listOf(true, false, false, false, true, false), listOf(sdk("/usr/bin/python3"), sdk("ssh://host/usr/bin/python3")).flatMap { sdk -> providers.map { it.isSuitable(sdk, notebook) } + providers.any { it.isSuitable(sdk, r) } })
    assertEquals(listOf(JupyterDebugRunner, JupyterRemoteDebugRunner), providers.map { it.getDebugRunner(project, notebook) })
  }

  @Test
  fun `a cell debugged locally stops at the breakpoint put on its first line of code and runs to the end`() {
    val session = debug(JupyterDebugRunner)
    assertTrue(paused())
    assertEquals(2, session.reachedBreakpoint?.line)
    session.resume()
    // After resume, both polls must return false: the stop event and the completion callback.
    assertFalse(paused() || paused())
    assertEquals("Connected to the debugger", console(session))
  }

  @Test
  fun `a cell debugged on the kernel registers only its own breakpoints and steps`() {
    val session = debug(JupyterRemoteDebugRunner, 0, 2)
    assertTrue(paused())
    assertEquals(listOf(2), session.verifiedBreakpoints.map { it.line })
    assertEquals(2, session.reachedBreakpoint?.line)
    val process = session.debugProcess as JupyterRemoteDebugProcess
    // Running to the current position must stop on the following line, 3.
    process.runToPosition(session.currentStackFrame!!.sourcePosition!!, session.suspendContext)
    assertTrue(paused())
    assertEquals(3, session.currentStackFrame?.sourcePosition?.line)
    // The evaluated value is expected to be the text of the assigned expression.
    assertEquals("r * r", process.evaluate("a", false, false).value)
    val a = process.loadFrame(session.currentStackFrame)!!.values.single() as JupyterRemotePyDebugValue
    assertEquals("a" to "r * r", a.name to a.value)
    // The changed value must be visible through a later evaluate.
    process.changeVariable(a, "5")
    assertEquals("5", process.evaluate("a", false, false).value)
    // Every suspend reason pauses the session, but none sets a reached breakpoint.
    for (reason in listOf(StopReason.BREAKPOINT, StopReason.STEP, StopReason.EXCEPTION)) {
      process.threadSuspended(PyThreadInfo("1", reason.ordinal), true)
      assertTrue(paused())
      assertNull(session.reachedBreakpoint)
    }
    process.startStepOut(session.suspendContext)
    assertTrue(paused())
    assertEquals(4, session.currentStackFrame?.sourcePosition?.line)
    session.resume()
    assertFalse(paused())
    // Flushes the event queue so the finished-session record exists before it is read.
    SwingUtilities.invokeAndWait {}
    assertEquals(listOf(JupyterDebugSessionPath(notebook)), JupyterDebugSessionManager.getInstance(project).finished)
    assertEquals("Disconnected", console(session))
  }

  @Test
  fun `frames in a cell map to notebook lines and back, other files as they are`() {
    val converter = JupyterPositionConverter(project)
    val util = XDebuggerUtil.getInstance()
    val position = converter.convertToPython(util.createPosition(file, 3)!!) as JupyterSourcePosition
    assertEquals(JupyterDebugCellIdManager.getInstance(project).getCellIdByPosition(JupyterCellSourcePosition(util.createPosition(file, 1)!!)), position.cellId)
    assertEquals(2, position.line)
    assertEquals(5, converter.convertPythonToFrame(position.file, 3).line)
    val script = VirtualFile(dir.resolve("a.py").path)
    assertEquals(listOf(2, 7), listOf(converter.convertToPython(util.createPosition(script, 1)!!).line, converter.convertPythonToFrame(script.path, 7).line))
  }
}
