// Stand-in for the host editor: only what this project calls.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.IncorrectOperationException
import java.io.File

interface PsiElement {
  val project: Project
  val containingFile: PsiFile? get() = null
}

/** A file of the project on disk. */
open class PsiFile(override val project: Project, val virtualFile: VirtualFile) : UserDataHolderBase(), PsiElement {
  val name: String get() = virtualFile.name
  override val containingFile: PsiFile get() = this

  override fun equals(other: Any?) = other is PsiFile && other.virtualFile == virtualFile
  override fun hashCode() = virtualFile.hashCode()
}

class PsiDirectory(override val project: Project, val virtualFile: VirtualFile) : PsiElement {
  val name: String get() = virtualFile.name

  /** Creates an empty file; fails when it exists or can't be written. */
  fun createFile(name: String): PsiFile {
    val file = File(virtualFile.path, name)
    if (!runCatching { file.createNewFile() }.getOrDefault(false)) throw IncorrectOperationException("Cannot create $file")
    return PsiFile(project, VirtualFile(file.path))
  }

  override fun equals(other: Any?) = other is PsiDirectory && other.virtualFile == virtualFile
  override fun hashCode() = virtualFile.hashCode()
}

class PsiManager(private val project: Project) {
  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectory(project, file) else null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}
