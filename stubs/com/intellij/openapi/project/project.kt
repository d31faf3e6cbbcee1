// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** A project opened on a folder. */
class Project(basePath: String) : ComponentManager() {
  val basePath: String = File(basePath).absolutePath
  /**
   * The whole base path here; the platform's hash joins the project name to a short hash of its
   * location.
   */
  val locationHash: String get() = basePath

  init {
    ProjectManager.getInstance().projects += this
  }

  override fun dispose() {
    ProjectManager.getInstance().projects -= this
    super.dispose()
  }

  override fun toString() = "Project($basePath)"
}

interface DumbAware

abstract class DumbAwareAction : AnAction(), DumbAware

fun Module.guessModuleDir(): VirtualFile? = dir

class ProjectManager private constructor() {
  internal val projects = CopyOnWriteArrayList<Project>()
  val openProjects: List<Project> get() = projects

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
