// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.UserDataHolderBase
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.nio.file.Path

/** A file or folder on disk, read afresh on every call. */
open class VirtualFile(path: String) : UserDataHolderBase() {
  private val file = File(path).absoluteFile
  open val path: String get() = file.path.replace(File.separatorChar, '/')
  open val name: String get() = file.name
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  open val isDirectory: Boolean get() = file.isDirectory
  open val isValid: Boolean get() = file.exists()
  open val parent: VirtualFile? get() = file.parentFile?.let { VirtualFile(it.path) }
  open val children: Array<VirtualFile> get() = file.listFiles()?.sortedBy { it.name }?.map { VirtualFile(it.path) }?.toTypedArray() ?: emptyArray()
  open val length: Long get() = file.length()
  open val timeStamp: Long get() = file.lastModified()
  val charset: Charset get() = Charsets.UTF_8
  open val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)
  open val inputStream: InputStream get() = contentsToByteArray().inputStream()

  open fun contentsToByteArray(): ByteArray = file.readBytes()

  fun findChild(name: String): VirtualFile? = findFileByRelativePath(name)

  fun findFileByRelativePath(relativePath: String): VirtualFile? =
    File(file, relativePath).takeIf { it.exists() }?.let { VirtualFile(it.canonicalPath) }

  fun toNioPath(): Path = file.toPath()

  override fun equals(other: Any?) = other is VirtualFile && other.javaClass == javaClass && other.path == path
  override fun hashCode() = path.hashCode()
  override fun toString() = "file://$path"
}

class LocalFileSystem private constructor() {
  fun findFileByPath(path: String): VirtualFile? = File(path).takeIf { it.exists() }?.let { VirtualFile(it.absolutePath) }

  fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}
