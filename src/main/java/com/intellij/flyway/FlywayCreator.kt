/*
 * Creates Flyway SQL migration files in a PSI directory, as a project service.
 */
package com.intellij.flyway

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.util.IncorrectOperationException

@Service(Service.Level.PROJECT)
class FlywayCreator {
  /** Null when the file exists or can't be written. */
  fun createMigrationFile(directory: PsiDirectory, nameWithoutExt: String, text: String = ""): PsiFile? {
    val file = try {
      // The .sql extension is always appended, so callers pass the bare name.
      directory.createFile("$nameWithoutExt.sql")
    }
    catch (e: IncorrectOperationException) {
      // Per the KDoc, createFile throws this when the file exists or can't be written; both end as
      // null.
      return null
    }
    // Kotlin's toByteArray encodes as UTF-8, and setBinaryContent replaces the new file's bytes
    // with them.
    file.virtualFile.setBinaryContent(text.toByteArray())
    return file
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FlywayCreator = project.getService(FlywayCreator::class.java)
  }
}
