// Jobs of the notebook debugger part.
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.py.debugger.common.PythonJupyterDebugRunner
import com.intellij.jupyter.py.debugger.remote.PythonJupyterRemoteDebugRunner
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerManagerListener
import com.intellij.xdebugger.XDebuggerUtil
import com.jetbrains.python.console.PythonDebugLanguageConsoleView
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

fun pyJobs() = mapOf(
  "notebook-debug" to Job("notebook-debug <file.ipynb> <cell-ordinal> <local|remote> [notebook-line…]  (debugs a cell with breakpoints at the lines, from 1)", ::notebookDebug),
)

/**
 * Sets breakpoints on notebook lines and picks a debug runner that suits the interpreter. It then
 * runs one cell under the debugger and reports each stop until the session ends.
 */
private fun notebookDebug(args: List<String>) {
  // The file is looked up by its absolute path, and a missing file ends the job.
  val file = LocalFileSystem.getInstance().findFileByPath(File(args[0]).absolutePath) ?: error("No file ${args[0]}")
  val project = Project(file.parent!!.path)
  val plugin = Disposer.newDisposable("Python notebooks plug-in")
  val providers = ExtensionPointName<JupyterDebugRunnerProvider>("com.intellij.jupyter.debugRunnerProvider")
  // The local runner is registered before the remote one, and the first runner whose isSuitable
  // accepts the SDK is used.
  listOf(PythonJupyterDebugRunner(), PythonJupyterRemoteDebugRunner()).forEach { providers.registerExtension(it, plugin) }
  args.drop(3).forEach { XDebuggerUtil.getInstance().toggleLineBreakpoint(project, file, it.toInt() - 1) }
  // This SDK only supplies a home path, which is an ssh path for "remote" and a local interpreter
  // path otherwise.
  val sdk = object : Sdk {
    override val homePath = if (args[2] == "remote") "ssh://jupyter@localhost/usr/bin/python3" else "/usr/bin/python3"
  }
  // The notebook model behind the file is used both to pick the runner and to map lines to cells.
  val notebook = BackedNotebookVirtualFile.takeBackend(file)
  val provider = providers.extensionList.firstOrNull { it.isSuitable(sdk, notebook) } ?: return println("no debug runner suits ${file.name}")
  val runner = provider.getDebugRunner(project, notebook)
  println("runner: ${runner::class.simpleName}")
  // A pause puts true and a stop puts false, and the loop below takes these values in the order
  // they happened.
  val paused = LinkedBlockingQueue<Boolean>()
  // Subscribed before the session is created, so the session listener is attached as soon as the
  // debug process starts.
  project.messageBus.connect().subscribe(XDebuggerManager.TOPIC, object : XDebuggerManagerListener {
    override fun processStarted(debugProcess: XDebugProcess) = debugProcess.session.addSessionListener(object : XDebugSessionListener {
      override fun sessionPaused() = paused.put(true)
      override fun sessionStopped() = paused.put(false)
    })
  })
  // The cell is picked by its 0-based ordinal among the notebook's cell intervals; an ordinal out
  // of range throws.
  val pointer = JupyterHelper.getIntervalPointer(project, notebook, notebook.notebook.cellLines.intervals[args[1].toInt()])
  val session = runner.createDebugSession(project, pointer, file, runner.connectionNotifier) { println("cell executed") }
  // Maps a 0-based notebook line to its cell ordinal and its 1-based line number; a null line
  // prints null for both.
  fun where(line: Int?) = "cell ${line?.let { JupyterHelper.getIntervalByLine(notebook, it)?.ordinal }}, notebook line ${line?.plus(1)}"
  // Waits at most 30 seconds for the next pause or stop, and fails if neither comes.
  fun next() = paused.poll(30, TimeUnit.SECONDS) ?: error("The debugger neither stopped nor finished")
  // true means paused and false means finished. The loop resumes after each pause and then waits
  // for the next event.
  var stopped = next()
  // This is printed only once the first pause or stop has arrived.
  println("registered breakpoints: ${session.verifiedBreakpoints.joinToString("; ") { where(it.line) }}")
  while (stopped) {
    val frame = session.currentStackFrame
    // A pause with no reached breakpoint is reported as a position, and a missing frame prints
    // nulls.
    println("stopped at ${if (session.reachedBreakpoint != null) "breakpoint" else "position"}: ${where(frame?.sourcePosition?.line)}")
    println("top frame: ${frame?.sourcePosition?.let { "${it.file.name}:${it.line + 1}" }}")
    session.resume()
    stopped = next()
  }
  // The cast requires the session's console to be the Python debug console.
  println("console: ${(session.consoleView as PythonDebugLanguageConsoleView).text.trim()}")
  println("cell finished")
  // The runners are unregistered before the project is disposed.
  Disposer.dispose(plugin)
  Disposer.dispose(project)
}
