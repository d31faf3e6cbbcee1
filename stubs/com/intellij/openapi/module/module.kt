// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** A folder of the project holding a build file. */
class Module(val project: Project, val dir: VirtualFile) {
  val name: String get() = dir.name

  override fun equals(other: Any?) = other is Module && other.dir == dir
  override fun hashCode() = dir.hashCode()
}

class ModuleManager(private val project: Project) {
  /**
   * Each read rescans the disk for folders with a build file; platform modules come from the
   * project model instead.
   */
  val modules: Array<Module>
    get() = File(project.basePath).walk().onEnter { it.name !in setOf("target", "build", "node_modules") && !it.name.startsWith('.') }
      .filter { dir -> BUILD_FILES.any { File(dir, it).isFile } }
      .map { Module(project, VirtualFile(it.path)) }.toList().toTypedArray()

  companion object {
    val BUILD_FILES = listOf("pom.xml", "build.gradle", "build.gradle.kts")

    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}

object ModuleUtilCore {
  /** The innermost module holding the file. */
  @JvmStatic
  fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    ModuleManager.getInstance(project).modules.filter { "${file.path}/".startsWith("${it.dir.path}/") }.maxByOrNull { it.dir.path.length }
}
