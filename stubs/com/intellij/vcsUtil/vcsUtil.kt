// Stand-in for the host editor: only what this project calls.
package com.intellij.vcsUtil

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vfs.VirtualFile

object VcsUtil {
  @JvmStatic
  fun getFilePath(file: VirtualFile): FilePath = FilePath(file.path)
}
