// Stand-in for the host editor: only what this project calls.
package com.intellij.history.integration

import com.intellij.history.core.LocalHistoryFacade
import com.intellij.openapi.vfs.VirtualFile

class IdeaGateway {
  /**
   * Always the path; IntelliJ gives a URL for non-local files.
   */
  fun getPathOrUrl(file: VirtualFile): String = file.path
}

class LocalHistoryImpl private constructor() {
  val facade = LocalHistoryFacade()
  val gateway = IdeaGateway()

  companion object {
    private val instance = LocalHistoryImpl()

    @JvmStatic
    fun getInstanceImpl(): LocalHistoryImpl = instance
  }
}
