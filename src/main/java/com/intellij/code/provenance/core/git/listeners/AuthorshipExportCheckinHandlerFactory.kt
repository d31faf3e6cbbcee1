/*
 * After a successful commit, gathers authorship data for the committed files and passes it to
 * statistics logging and to every registered export extension. The factory creates one handler per
 * commit panel. The handler's checkinSuccessful reads the panel state on the calling thread, then
 * runs processCommitAuthorship on an IO coroutine in the scope held by AuthorshipExportListener.
 * That method compares each file's content before the commit with the content read back from the
 * VCS head revision through getCommittedContent. Nothing runs unless both provenance registry
 * flags are on.
 */
package com.intellij.code.provenance.core.git.listeners

import com.intellij.code.provenance.AuthorshipExportHandler
import com.intellij.code.provenance.ProvenanceStatisticsLogger
import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.blame.LineEditPaceProvider
import com.intellij.code.provenance.core.blame.SourceAuthorshipProvider
import com.intellij.code.provenance.core.events.utils.decodeBinaryContent
import com.intellij.code.provenance.core.git.ProvenanceGitRegistry
import com.intellij.code.provenance.info.ProvenanceStatisticsInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.CheckinProjectPanel
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.changes.ByteBackedContentRevision
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.checkin.CheckinHandler
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcsUtil.VcsUtil

import git4idea.GitContentRevision

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AuthorshipExportCheckinHandlerFactory : CheckinHandlerFactory() {
  override fun createHandler(panel: CheckinProjectPanel, commitContext: CommitContext): CheckinHandler {
    return AuthorshipExportCheckinHandler(panel)
  }

  private class AuthorshipExportCheckinHandler(private val panel: CheckinProjectPanel) : CheckinHandler(), DumbAware {

    override fun checkinSuccessful() {
      if (!ProvenanceRegistry.isProvenanceEnabled() || !ProvenanceGitRegistry.isAuthorshipExportOnCommitEnabled()) return

      val project = panel.project
      // The project, selection, message and timestamp are read here, before the launch, so the
      // coroutine works on these values rather than reading the panel later from another thread.
      val changes = panel.selectedChanges
      val commitMessage = panel.commitMessage
      val ts = System.currentTimeMillis()
      val scope = AuthorshipExportListener.getInstance(project).scope

      scope.launch(Dispatchers.IO) {
        processCommitAuthorship(project, changes, commitMessage, ts)
      }
    }

    private suspend fun processCommitAuthorship(
      project: Project,
      changes: Collection<Change>,
      commitMessage: String,
      ts: Long
    ) {
      val authorshipProvider = SourceAuthorshipProvider.getInstance(project)
      // Collects lines from whole deleted files plus the net shrinkage of modified files.
      var deletedLines = 0
      val fileTypesWithCount = mutableMapOf<FileType, Int>()

      val authorshipInfos = buildList {
        for (change in changes) {
          when (change.type) {
            Change.Type.DELETED -> {
              change.beforeRevision?.let { beforeRevision ->
                val path = beforeRevision.file.path
                if (authorshipProvider.tracksAuthorship(path)) {
                  // A deleted file with no readable content is skipped entirely. Note that an
                  // empty file still adds one, because lines() on an empty string returns one
                  // element.
                  beforeRevision.content?.let { content ->
                    deletedLines += content.lines().size
                    // The before revision offers only a name and path, so the file type is found
                    // by name.
                    val fileType = FileTypeManager.getInstance().getFileTypeByFileName(beforeRevision.file.name)
                    fileTypesWithCount[fileType] = (fileTypesWithCount.getOrDefault(fileType, 0) + 1)
                  }
                }
              }
            }

            Change.Type.MOVED -> {
              // No authorship tracking for moved file
            }

            else -> {
              // Changes with no virtual file are skipped without being counted.
              val file = change.virtualFile ?: continue
              if (authorshipProvider.tracksAuthorship(file)) {
                // A new file has no before revision, so its previous content is an empty string,
                // which counts as one old line.
                val prevContent = change.beforeRevision?.content ?: ""
                // Uses the head revision rather than the editor buffer. If it cannot be read, the
                // file is skipped, including its file-type count.
                val newContent = getCommittedContent(project, file) ?: continue

                val oldLines = prevContent.lines().size
                val newLines = newContent.lines().size
                // Only net shrinkage counts. For example, 10 old lines and 7 new ones add 3, while
                // 7 growing to 10 adds nothing.
                if (oldLines > newLines) {
                  deletedLines += oldLines - newLines
                }

                val authorshipInfo = authorshipProvider.computeAuthorshipInfo(prevContent, newContent, file)
                // Results with no lines are dropped, but the file type below is still counted.
                if (authorshipInfo.lines.isNotEmpty()) {
                  add(authorshipInfo)
                }

                val fileType = FileTypeManager.getInstance().getFileTypeByFile(file)
                fileTypesWithCount[fileType] = (fileTypesWithCount.getOrDefault(fileType, 0) + 1)
              }
            }
          }
        }
      }

      // Nothing is logged or exported when there is no authorship and no deletion, even if file
      // types were counted.
      if (authorshipInfos.isEmpty() && deletedLines == 0) return

      val lineEditPaceProvider = LineEditPaceProvider.getInstance(project)
      // Pairs each result with the edit pace of the same file.
      val statistics = authorshipInfos.map { ProvenanceStatisticsInfo(it, lineEditPaceProvider.computeLineEditPace(it.virtualFile)) }
      ProvenanceStatisticsLogger.logAuthorshipStatistics(
        project = project,
        stats = statistics,
        operationType = TriggerType.COMMIT.triggerName,
        fileTypesWithCount = fileTypesWithCount,
        deletedLines = deletedLines
      )

      AuthorshipExportHandler.EP_NAME.extensionList.forEach {
        // Every registered extension receives the same list and the same timestamp.
        it.exportAuthorship(project, commitMessage, 0L, ts, authorshipInfos)
      }
    }

    /**
     * Returns null when the file has no VCS, no diff provider or no current revision. Any
     * exception is logged and also yields null.
     */
    private fun getCommittedContent(project: Project, file: VirtualFile): CharSequence? {
      try {
        return ProjectLevelVcsManager.getInstance(project).getVcsFor(file)?.diffProvider?.let {
          val headRevision = it.getCurrentRevision(file) ?: return null
          val filePath = VcsUtil.getFilePath(file)
          val gitContentRevision = GitContentRevision.createRevision(filePath, headRevision, project)
          // Raw bytes are decoded with decodeBinaryContent first. The revision's own text is used
          // when the bytes are null or the decoder returns null.
          if (gitContentRevision is ByteBackedContentRevision) {
            val contentAsBytes = gitContentRevision.getContentAsBytes()
            if (contentAsBytes != null) {
              return decodeBinaryContent(contentAsBytes, file) ?: gitContentRevision.content
            }
          }
          return gitContentRevision.content
        }
      } catch (e: Exception) {
        LOG.warn("Failed to get committed content for file ${file.path}", e)
        return null
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(AuthorshipExportCheckinHandlerFactory::class.java)
  }
}
