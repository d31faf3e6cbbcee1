// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

interface FileType {
  val name: String
  val defaultExtension: String
}

/** File types by extension: one type per extension, named after it; no extension is plain text. */
class FileTypeManager private constructor() {
  private data class ExtensionFileType(override val name: String, override val defaultExtension: String) : FileType

  private val types = ConcurrentHashMap<String, FileType>()

  fun getFileTypeByExtension(extension: String): FileType =
    types.getOrPut(extension.lowercase()) { ExtensionFileType(extension.uppercase().ifEmpty { "PLAIN_TEXT" }, extension.lowercase()) }

  fun getFileTypeByFileName(fileName: String): FileType = getFileTypeByExtension(fileName.substringAfterLast('.', ""))

  fun getFileTypeByFile(file: VirtualFile): FileType = getFileTypeByFileName(file.name)

  companion object {
    private val instance = FileTypeManager()

    @JvmStatic
    fun getInstance(): FileTypeManager = instance
  }
}
