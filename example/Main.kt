// The host example: plays the host editor's part and starts one job of a part.
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CountDownLatch
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/** A job: its command line, and what it runs on the arguments after the job name. */
class Job(val usage: String, val run: (List<String>) -> Unit)

/**
 * The job names of every part share one map. With `+`, a name defined by two parts keeps the later
 * part's job, so names must stay distinct across the part files.
 */
val jobs: Map<String, Job> = provenanceJobs() + followingJobs() + structureJobs() + modelJobs() + dataJobs() + dialectsJobs() + apiVersioningJobs() + pyJobs() + tablesJobs() + flywayJobs()

/** Shows [content] in a window, runs [whileShown], then waits until the window is closed. */
fun showUntilClosed(title: String, content: JComponent, width: Int, height: Int, whileShown: () -> Unit = {}) {
  // The window listener below counts this latch down once. whileShown runs first, then await
  // blocks the calling thread until that count-down.
  val closed = CountDownLatch(1)
  // The frame is built and shown on the event dispatch thread. invokeAndWait returns only once the
  // frame is visible, so whileShown sees a shown window. Calling this from the event thread itself
  // makes invokeAndWait throw.
  SwingUtilities.invokeAndWait {
    JFrame(title).apply {
      contentPane.add(content)
      setSize(width, height)
      // DISPOSE_ON_CLOSE makes closing the window fire windowClosed, which releases the latch.
      // With JFrame's default HIDE_ON_CLOSE that event would not come, and await would never
      // return.
      defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
      addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) = closed.countDown()
      })
      isVisible = true
    }
  }
  whileShown()
  closed.await()
}

fun main(args: Array<String>) {
  // firstOrNull gives null when there are no arguments, and looking up null in the map finds
  // nothing, so an empty command line also ends in the listing.
  val job = jobs[args.firstOrNull()]
  if (job == null) {
    println("jobs:")
    jobs.values.forEach { println("  ${it.usage}") }
    // The exit code is 0 for no arguments or "help" and 2 for an unknown name. exitProcess never
    // returns, which lets Kotlin treat job as non-null below.
    exitProcess(if (args.isEmpty() || args[0] == "help") 0 else 2)
  }
  job.run(args.drop(1))
  // Exits with 0 as soon as the job returns, whatever threads it left running.
  exitProcess(0)
}
