// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

interface ContentRevision {
  val file: FilePath
  val content: String?
}

interface ByteBackedContentRevision : ContentRevision {
  fun getContentAsBytes(): ByteArray?
}

/** The file's text on disk now. */
class CurrentContentRevision(override val file: FilePath) : ContentRevision {
  /**
   * Reads the disk only, whereas the platform's CurrentContentRevision gives an open document's
   * unsaved text.
   */
  override val content: String? get() = File(file.path).takeIf { it.isFile }?.readText()
}

class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?) {
  enum class Type { MODIFICATION, NEW, DELETED, MOVED }

  val type: Type
    get() = when {
      afterRevision == null -> Type.DELETED
      beforeRevision == null -> Type.NEW
      beforeRevision.file != afterRevision.file -> Type.MOVED
      else -> Type.MODIFICATION
    }

  val virtualFile: VirtualFile? get() = afterRevision?.let { LocalFileSystem.getInstance().findFileByPath(it.file.path) }
}

class CommitContext : UserDataHolderBase()
