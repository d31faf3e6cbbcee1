// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.vcs

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vfs.VirtualFile
import git4idea.GitVcs
import git4idea.git
import java.io.File

data class FilePath(val path: String) {
  val name: String get() = path.substringAfterLast('/')
}

class VcsRevisionNumber(val asString: String)

interface DiffProvider {
  fun getCurrentRevision(file: VirtualFile): VcsRevisionNumber?
}

abstract class AbstractVcs {
  abstract val diffProvider: DiffProvider?
}

interface CheckinProjectPanel {
  val project: Project
  val selectedChanges: Collection<Change>
  val commitMessage: String
}

/** Knows one VCS: Git, for the files of a Git work tree. */
class ProjectLevelVcsManager {
  /**
   * Asks Git on every call and returns a new GitVcs each time, instead of consulting the project's
   * VCS mappings as the platform does.
   */
  fun getVcsFor(file: VirtualFile): AbstractVcs? = GitVcs().takeIf { git(File(file.path).parentFile, "rev-parse") != null }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectLevelVcsManager = project.service()
  }
}
