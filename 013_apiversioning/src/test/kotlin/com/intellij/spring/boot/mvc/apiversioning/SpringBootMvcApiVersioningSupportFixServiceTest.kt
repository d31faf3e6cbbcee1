package com.intellij.spring.boot.mvc.apiversioning

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.TestPopupManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SpringBootMvcApiVersioningSupportFixServiceTest {
  @TempDir
  lateinit var dir: File
  private val resources by lazy { File(dir, "src/main/resources") }

  private fun config(name: String, text: String = "") = File(resources.apply { mkdirs() }, name).apply { writeText(text) }

  private fun addConfiguration(choice: String = "") {
    TestPopupManager.answer = { choice }
    val project = Project(dir.path)
    SpringBootMvcApiVersioningSupportFixService.getInstance(project).addBasicConfiguration(Module(project, VirtualFile(dir.path)))
    val job = project.coroutineScope.coroutineContext.job
    runBlocking { while (job.children.any()) job.children.toList().joinAll() }
    Disposer.dispose(project)
  }

  @AfterEach
  fun reset() {
    TestPopupManager.answer = null
  }

  @Test
  fun `the header setting is added to the one properties file`() {
    val file = config("application.properties", "server.port=8080")
    addConfiguration()
    assertEquals("server.port=8080\nspring.mvc.apiversion.use.header=Api-Version\n", file.readText())
  }

  @Test
  fun `yaml keys are merged into the existing mappings`() {
    val file = config("application.yml", "spring:\n    application:\n        name: demo\n    mvc:\n        servlet:\n            path: /api\nserver:\n    port: 8080\n")
    addConfiguration()
    assertEquals("spring:\n    application:\n        name: demo\n    mvc:\n        servlet:\n            path: /api\n        apiversion:\n" +
                 "          use:\n            header: Api-Version\nserver:\n    port: 8080\n", file.readText())
  }

  @Test
  fun `the chosen type is created or picked`() {
    addConfiguration("yaml")
    assertFalse(resources.exists())

    resources.mkdirs()
    addConfiguration("YAML")
    assertEquals("spring:\n  mvc:\n    apiversion:\n      use:\n        header: Api-Version\n", File(resources, "application.yaml").readText())

    File(resources, "application.yaml").delete()
    addConfiguration("other")
    assertEquals("spring.mvc.apiversion.use.header=Api-Version\n", File(resources, "application.properties").readText())

    val yml = config("application.yml")
    addConfiguration("yaml")
    assertEquals("spring:\n  mvc:\n    apiversion:\n      use:\n        header: Api-Version\n", yml.readText())
    assertEquals("spring.mvc.apiversion.use.header=Api-Version\n", File(resources, "application.properties").readText())
  }
}
