/*
 * Finds the folder where Flyway migrations go, and tells whether a project uses Flyway at all.
 */
package com.intellij.flyway

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessModuleDir

@Service(Service.Level.PROJECT)
class FlywayHelper(private val project: Project) {
  /** The migration folder of the event's module, else of the project. */
  fun generateChangelogDirPath(e: AnActionEvent): String {
    // With no module in the event's data, or no folder guessed for it, falls back to
    // project.basePath.
    val dir = e.getData(PlatformCoreDataKeys.MODULE)?.guessModuleDir()?.path ?: project.basePath
    // Example: a module folder /p/app gives /p/app/src/main/resources/db/migration.
    return "$dir/src/main/resources/db/migration"
  }

  /**
   * isFlywaySupported reads each module's root build files whole and searches them for the text
   * org.flywaydb, so any mention counts, even in a comment; modules without a guessable folder are
   * skipped.
   */
  companion object {
    @JvmStatic
    fun getInstance(project: Project): FlywayHelper = project.getService(FlywayHelper::class.java)

    /** Whether a build file of the project depends on Flyway. */
    @JvmStatic
    fun isFlywaySupported(project: Project): Boolean = ModuleManager.getInstance(project).modules.any { module ->
      ModuleManager.BUILD_FILES.any { module.guessModuleDir()?.findChild(it)?.contentsToByteArray()?.decodeToString()?.contains("org.flywaydb") == true }
    }
  }
}
