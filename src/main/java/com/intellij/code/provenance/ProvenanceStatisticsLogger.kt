package com.intellij.code.provenance

import com.intellij.code.provenance.info.ProvenanceStatisticsInfo
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface ProvenanceStatisticsLogger {
  fun log(project: Project, authorshipInfo: List<ProvenanceStatisticsInfo>, operationType: String, fileTypesWithCount: Map<FileType, Int>, deletedLines: Int)

  /**
   * Whether this logger should log statistics for the given operation.
   * By default, all operations are logged. Override this method to filter which operations should be logged.
   *
   * @param operationType the operation type
   * @return true if statistics should be logged for this operation, false otherwise
   */
  fun shouldLog(operationType: String): Boolean = true

  companion object {
    val EP_NAME: ExtensionPointName<ProvenanceStatisticsLogger> =
      ExtensionPointName.create<ProvenanceStatisticsLogger>("com.intellij.code.provenance.statisticsLogger")

    /**
     * Sends the same statistics to every registered logger. If no logger is registered, nothing
     * happens.
     */
    fun logAuthorshipStatistics(
      project: Project,
      stats: List<ProvenanceStatisticsInfo>,
      operationType: String,
      fileTypesWithCount: Map<FileType, Int>,
      deletedLines: Int,
    ) {
      EP_NAME.extensionList.forEach {
        // A failure in shouldLog or log is swallowed, so one broken logger never stops the others
        // or reaches the caller.
        try {
          if (it.shouldLog(operationType)) {
            it.log(project, stats, operationType, fileTypesWithCount, deletedLines)
          }
        }
        catch (e: Exception) {
          // ignore
        }
      }
    }
  }
}
