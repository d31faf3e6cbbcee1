// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.jps.model.java.JavaResourceRootType

class ModuleRootManager private constructor(private val module: Module) {
  /** The module's roots of [type] that exist on disk. */
  fun getSourceRoots(type: JavaResourceRootType): List<VirtualFile> = listOfNotNull(module.dir.findFileByRelativePath(type.relativePath))

  companion object {
    @JvmStatic
    fun getInstance(module: Module) = ModuleRootManager(module)
  }
}
