// Stand-in for the Git plug-in: only what this project calls.
package git4idea

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.AbstractVcs
import com.intellij.openapi.vcs.DiffProvider
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsRevisionNumber
import com.intellij.openapi.vcs.changes.ByteBackedContentRevision
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** Runs the `git` command in [dir]; its output, or null when it fails. */
internal fun git(dir: File, vararg args: String): ByteArray? {
  val process = ProcessBuilder("git", *args).directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD).start()
  val output = process.inputStream.readBytes()
  return output.takeIf { process.waitFor() == 0 }
}

/**
 * Takes no project and serves as its own diff provider, unlike the Git plug-in's class.
 */
class GitVcs : AbstractVcs(), DiffProvider {
  override val diffProvider: DiffProvider get() = this

  /** The last commit that changed the file, or null when none did. */
  override fun getCurrentRevision(file: VirtualFile): VcsRevisionNumber? =
    git(File(file.path).parentFile, "log", "-1", "--format=%H", "--", file.name)?.let { String(it).trim() }?.ifEmpty { null }?.let(::VcsRevisionNumber)
}

/** The file's bytes in a commit: `git show <revision>:<path>`. */
class GitContentRevision private constructor(override val file: FilePath, private val revision: VcsRevisionNumber) : ByteBackedContentRevision {
  override fun getContentAsBytes(): ByteArray? = git(File(file.path).parentFile, "show", "${revision.asString}:./${file.name}")

  override val content: String? get() = getContentAsBytes()?.let { String(it) }

  companion object {
    /**
     * Ignores the project, unlike the Git plug-in, which uses it to find the file's repository.
     */
    @JvmStatic
    fun createRevision(filePath: FilePath, revision: VcsRevisionNumber, project: Project): ContentRevision = GitContentRevision(filePath, revision)
  }
}
