// The host example: plays the host editor's part and starts one job of a part.
import kotlin.system.exitProcess

/** A job: its command line, and what it runs on the arguments after the job name. */
class Job(val usage: String, val run: (List<String>) -> Unit)

val jobs: Map<String, Job> = provenanceJobs() + followingJobs() + structureJobs() + modelJobs() + dataJobs() + dialectsJobs() + apiVersioningJobs() + pyJobs() + tablesJobs() + flywayJobs()

fun main(args: Array<String>) {
  val job = jobs[args.firstOrNull()]
  if (job == null) {
    println("jobs:")
    jobs.values.forEach { println("  ${it.usage}") }
    exitProcess(if (args.isEmpty() || args[0] == "help") 0 else 2)
  }
  job.run(args.drop(1))
  exitProcess(0)
}
