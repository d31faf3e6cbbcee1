// Jobs of the Spring Boot API versioning part.
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.spring.boot.model.SpringBootConfigurationFileService
import com.intellij.spring.boot.mvc.apiversioning.SpringBootMvcApiVersioningSupportFixService
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking

fun apiVersioningJobs() = mapOf(
  "spring-api-versioning" to Job("spring-api-versioning <module-dir>  (adds the API version header setting to the module's Spring Boot config)", ::springApiVersioning),
)

/**
 * Snapshots the module's Spring Boot config files, applies the basic API versioning fix, waits for
 * the work it launched, and prints only the files whose text changed.
 */
private fun springApiVersioning(args: List<String>) {
  val project = Project(args[0])
  val module = Module(project, VirtualFile(project.basePath))
  // This helper is called before and after the fix. It maps each config file found for the module
  // to its current text, so the two snapshots can be compared file by file.
  fun configFiles() = SpringBootConfigurationFileService.getInstance().findConfigFiles(module, emptySet(), false, true)
    .associateWith { String(it.contentsToByteArray()) }
  val before = configFiles()
  SpringBootMvcApiVersioningSupportFixService.getInstance(project).addBasicConfiguration(module)
  // The fix may finish its writes in coroutines on the project's scope, so the job of that scope
  // is used to wait for them.
  val job = project.coroutineScope.coroutineContext.job
  // Children are joined again and again until none remain, because a child may start new children
  // while it runs. A single joinAll over one snapshot would not see those.
  runBlocking { while (job.children.any()) job.children.toList().joinAll() }
  // A file missing from the first snapshot compares as null, so it counts as written; newly
  // created config files are included this way.
  val written = configFiles().filter { (file, text) -> before[file] != text }
  if (written.isEmpty()) println("nothing written")
  written.forEach { (file, text) -> println("${file.path}:\n$text") }
}
