package com.intellij.flyway

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.util.IncorrectOperationException
import kotlin.io.path.writeText

@Service(Service.Level.PROJECT)
class FlywayCreator {
  /** Creates `<name>.sql` holding [text] in [directory]; null when it exists or can't be written. */
  fun createMigrationFile(directory: PsiDirectory, nameWithoutExt: String, text: String = ""): PsiFile? {
    val file = try {
      directory.createFile("$nameWithoutExt.sql")
    }
    catch (e: IncorrectOperationException) {
      return null
    }
    file.virtualFile.toNioPath().writeText(text)
    return file
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FlywayCreator = project.getService(FlywayCreator::class.java)
  }
}
