/*
 * Tests that the API-versioning fix writes a header setting into the module's Spring config file.
 * addConfiguration answers the service's popup with a fixed choice through TestPopupManager and
 * runs addBasicConfiguration on a fresh Project at the temp dir. It then waits for the project's
 * coroutines, so file writes finish before the assertions read them.
 */
package com.intellij.spring.boot.mvc.apiversioning

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.TestPopupManager
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SpringBootMvcApiVersioningSupportFixServiceTest {
  @TempDir
  lateinit var dir: File
  private val resources by lazy { File(dir, "src/main/resources") }
  private val yaml = "spring:\n  mvc:\n    apiversion:\n      use:\n        header: Api-Version\n"
  private val properties = "spring.mvc.apiversion.use.header=Api-Version\n"

  private fun config(name: String, text: String = "") = File(resources.apply { mkdirs() }, name).apply { writeText(text) }

  private fun addConfiguration(choice: String = "") {
    TestPopupManager.answer = { choice }
    val project = Project(dir.path)
    SpringBootMvcApiVersioningSupportFixService.getInstance(project).addBasicConfiguration(Module(project, VirtualFile(dir.path)))
    val job = project.coroutineScope.coroutineContext.job
    // Loops because a child may start more coroutines; it ends only when the job has no children
    // left.
    runBlocking { while (job.children.any()) job.children.toList().joinAll() }
    TestPopupManager.answer = null
  }

  @Test
  fun `the header setting is added to the one config file`() {
    val file = config("application.properties", "a=1")
    addConfiguration()
    // a=1 had no final newline, so one comes before the appended line.
    assertEquals("a=1\n$properties", file.readText())
    file.delete()
    val yml = config("application.yml", "spring:\n    mvc:\n        path: /api\nb: 2\n")
    addConfiguration()
    // apiversion joins the existing mvc block at its eight-space child indent, its inner levels
    // step by two, and b stays after it.
    assertEquals("spring:\n    mvc:\n        path: /api\n        apiversion:\n          use:\n            header: Api-Version\nb: 2\n", yml.readText())
  }

  @Test
  fun `the chosen type is created or picked`() {
    addConfiguration("yaml")
    assertFalse(resources.exists())
    resources.mkdirs()
    addConfiguration("YAML")
    assertEquals(yaml, File(resources, "application.yaml").readText())
    File(resources, "application.yaml").delete()
    addConfiguration("other")
    val yml = config("application.yml")
    // The properties file from the other choice and an empty yml are both present here; the yaml
    // answer fills the yml and leaves the properties file as it was.
    addConfiguration("yaml")
    assertEquals(yaml, yml.readText())
    assertEquals(properties, File(resources, "application.properties").readText())
  }
}
