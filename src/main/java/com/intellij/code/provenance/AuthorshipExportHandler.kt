package com.intellij.code.provenance

import com.intellij.code.provenance.info.ChangedAuthorshipInfo
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Handler for exporting authorship information. Implement this interface to persist
 * or report authorship changes.
 */
interface AuthorshipExportHandler {
  /**
   * Called when an authorship change should be exported with full details.
   *
   * @param project the project the change belongs to
   * @param eventName the name of the event that triggered the export
   * @param startTs change start timestamp
   * @param endTs change end timestamp
   * @param authorshipInfo list of changed files with their authorship details
   */
  fun exportAuthorship(
    project: Project,
    eventName: String,
    startTs: Long,
    endTs: Long,
    authorshipInfo: List<ChangedAuthorshipInfo>
  )

  /**
   * Export handlers are discovered through this ID, which must match the extension point declared
   * in the plugin descriptor; changing it leaves every registered handler unreachable.
   */
  companion object {
    /**
     * Extension point that lists available export handlers.
     */
    val EP_NAME: ExtensionPointName<AuthorshipExportHandler> =
      ExtensionPointName.create("com.intellij.code.provenance.authorshipExportHandler")
  }
}
