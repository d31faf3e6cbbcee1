// Stand-in for the host editor: only what this project calls.
package com.intellij.psi.search

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The files under a folder; [includesLibraries] adds the library classes the sources import. */
class GlobalSearchScope private constructor(private val root: String, val includesLibraries: Boolean) {
  /**
   * Judges by path prefix alone, so excluded folders and non-source folders under the root count
   * too, unlike the platform's scopes.
   */
  fun contains(file: VirtualFile): Boolean = file.path == root || file.path.startsWith("$root/")

  companion object {
    @JvmStatic
    fun projectScope(project: Project) = GlobalSearchScope(project.basePath.replace('\\', '/'), false)

    @JvmStatic
    fun moduleScope(module: Module) = GlobalSearchScope(module.dir.path, false)

    @JvmStatic
    fun allScope(project: Project) = GlobalSearchScope(project.basePath.replace('\\', '/'), true)
  }
}
