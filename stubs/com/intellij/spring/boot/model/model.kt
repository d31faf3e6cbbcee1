// Stand-in for the Spring Boot plug-in: only what this project calls.
package com.intellij.spring.boot.model

import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.jps.model.java.JavaResourceRootType

class SpringBootConfigurationFileService {
  /** The module's default `application.properties`, `.yml` and `.yaml` in its resource roots. */
  fun findConfigFiles(module: Module, names: Set<String>, withTests: Boolean, defaultsOnly: Boolean): List<VirtualFile> =
    ModuleRootManager.getInstance(module).getSourceRoots(JavaResourceRootType.RESOURCE).flatMap { root ->
      listOf("properties", "yml", "yaml").mapNotNull { root.findChild("application.$it") }
    }

  companion object {
    @JvmStatic
    fun getInstance() = service<SpringBootConfigurationFileService>()
  }
}

/** Writes keys into the configuration files of its [extensions]. */
abstract class SpringBootModelConfigFileContributor(private vararg val extensions: String) {
  abstract fun addConfiguration(file: VirtualFile, key: String, value: String, project: Project)

  companion object {
    @JvmStatic
    fun getContributor(file: VirtualFile) = listOf(Properties, Yaml).find { file.extension in it.extensions }
  }

  /** Adds a `key=value` line. */
  private object Properties : SpringBootModelConfigFileContributor("properties") {
    override fun addConfiguration(file: VirtualFile, key: String, value: String, project: Project) {
      val text = String(file.contentsToByteArray())
      file.setBinaryContent((text + (if (text.isEmpty() || text.endsWith("\n")) "" else "\n") + "$key=$value\n").toByteArray())
    }
  }

  /** Follows the mappings the file has for the dotted key's segments, then adds the rest nested at the end of the deepest. */
  private object Yaml : SpringBootModelConfigFileContributor("yml", "yaml") {
    /**
     * This stub edits plain text, not the YAML tree: a segment matches only an exact `segment:`
     * line at the expected indent, so flattened keys or flow mappings are not followed.
     */
    override fun addConfiguration(file: VirtualFile, key: String, value: String, project: Project) {
      val lines = String(file.contentsToByteArray()).lines().dropLastWhile { it.isBlank() }.toMutableList()
      val parts = key.split('.')
      var start = 0
      var end = lines.size
      var indent = 0
      var depth = 0
      fun indentOf(line: String) = line.length - line.trimStart().length
      while (depth < parts.lastIndex) {
        val i = (start until end).firstOrNull { lines[it].trimEnd() == " ".repeat(indent) + parts[depth] + ":" } ?: break
        start = i + 1
        end = (start until end).firstOrNull { lines[it].isNotBlank() && indentOf(lines[it]) <= indent } ?: end
        indent = (start until end).map { lines[it] }.firstOrNull { it.isNotBlank() }?.let(::indentOf) ?: (indent + 2)
        depth++
      }
      while (end > start && lines[end - 1].isBlank()) end--
      lines.addAll(end, parts.drop(depth).mapIndexed { n, part ->
        " ".repeat(indent + 2 * n) + part + ":" + if (depth + n == parts.lastIndex) " $value" else ""
      })
      file.setBinaryContent((lines.joinToString("\n") + "\n").toByteArray())
    }
  }
}
