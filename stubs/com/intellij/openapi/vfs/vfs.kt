// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.vfs

import com.intellij.history.core.changes.Change
import com.intellij.history.core.changes.ContentChange
import com.intellij.history.core.changes.CreateFileChange
import com.intellij.history.core.changes.RenameChange
import com.intellij.history.integration.LocalHistoryImpl
import com.intellij.openapi.util.UserDataHolderBase
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap

/** The text each file had when the stand-in file system last read or wrote it, with its time, by path. */
private val known = ConcurrentHashMap<String, Pair<ByteArray, Long>>()

/**
 * A file or folder on disk, read afresh on every call. The local history learns of creations, writes and renames made
 * through it, and of a change made on disk since it was last read when [refresh] finds it.
 */
open class VirtualFile(path: String) : UserDataHolderBase() {
  private var file = File(path).absoluteFile
  val path: String get() = file.path.replace(File.separatorChar, '/')
  open val name: String get() = file.name
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  val isDirectory: Boolean get() = file.isDirectory
  val isValid: Boolean get() = file.exists()
  val parent: VirtualFile? get() = file.parentFile?.let { VirtualFile(it.path) }
  val length: Long get() = file.length()
  val timeStamp: Long get() = file.lastModified()
  // Always UTF-8, whereas the platform gives each file its detected or configured charset.
  val charset: Charset get() = Charsets.UTF_8
  val isInLocalFileSystem: Boolean get() = true
  val inputStream: InputStream get() = contentsToByteArray().inputStream()

  fun contentsToByteArray(): ByteArray = file.readBytes().also { known.putIfAbsent(path, it to timeStamp) }

  // Ignores both arguments: it runs at once and for this file alone, whereas the platform may
  // defer the refresh and walk a folder's children.
  fun refresh(asynchronous: Boolean, recursive: Boolean) {
    val (old, time) = known[path] ?: (contentsToByteArray() to timeStamp)
    if (!old.contentEquals(file.readBytes())) changed(ContentChange(path, old, time))
  }

  fun setBinaryContent(content: ByteArray) {
    val old = file.readBytes() to timeStamp
    file.writeBytes(content)
    changed(ContentChange(path, old.first, old.second))
  }

  // A name already taken is reused and still recorded as created, whereas the platform throws an
  // IOException.
  fun createChildData(requestor: Any?, name: String): VirtualFile =
    VirtualFile(File(file, name).also { it.createNewFile() }.path).also { it.changed(CreateFileChange(it.path)) }

  fun findOrCreateChildData(requestor: Any?, name: String): VirtualFile = findChild(name) ?: createChildData(requestor, name)

  fun rename(requestor: Any?, newName: String) {
    val oldPath = path
    file = File(file.parentFile, newName).also { file.renameTo(it) }
    known.remove(oldPath)
    changed(RenameChange(path, oldPath))
  }

  private fun changed(change: Change) {
    known[path] = file.readBytes() to timeStamp
    LocalHistoryImpl.getInstanceImpl().facade.record(change)
  }

  fun findChild(name: String): VirtualFile? = findFileByRelativePath(name)

  fun findFileByRelativePath(relativePath: String): VirtualFile? =
    File(file, relativePath).takeIf { it.exists() }?.let { VirtualFile(it.canonicalPath) }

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
