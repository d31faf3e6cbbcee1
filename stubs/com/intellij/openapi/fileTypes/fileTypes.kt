// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.vfs.VirtualFile

interface FileType {
  val name: String
}

/** File types by extension: one type per extension, named after it; no extension is plain text. */
class FileTypeManager private constructor() {
  private data class ExtensionFileType(override val name: String) : FileType

  /**
   * Any extension yields a type here; the platform gives extensions it has no type for its unknown
   * type.
   */
  fun getFileTypeByFileName(fileName: String): FileType = ExtensionFileType(fileName.substringAfterLast('.', "").uppercase().ifEmpty { "PLAIN_TEXT" })

  fun getFileTypeByFile(file: VirtualFile): FileType = getFileTypeByFileName(file.name)

  companion object {
    private val instance = FileTypeManager()

    @JvmStatic
    fun getInstance(): FileTypeManager = instance
  }
}
