/*
 * Asks for the folder and file name of a new versioned migration. The folder starts as the
 * selected directory or the default path, and the name as the next free V<n>__ prefix for that
 * folder. Validation rejects an empty name or a folder that can't be made, and reading directory
 * creates any missing folders on the way.
 */
package com.intellij.flyway.action

import com.intellij.flyway.msg.FlywayResourceBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import java.io.File
import java.awt.GridLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

class FlywayVersionedCreationDialog(project: Project, defaultDirPath: String, selectedDirectory: PsiDirectory?) : DialogWrapper(project) {
  val directoryField = JTextField(selectedDirectory?.virtualFile?.path ?: defaultDirPath, 40)
  /**
   * The prefix is computed once from the initial folder; changing the folder field later doesn't
   * update it.
   */
  val fileNameField = JTextField(nextVersionPrefix(File(directoryField.text)), 40)

  /** Created when missing. */
  val directory: PsiDirectory?
    get() {
      val dir = File(directoryField.text.trim())
      // Runs on every read of directory, each validation and the caller's read included, creating
      // any missing parents.
      dir.mkdirs()
      return if (dir.isDirectory) PsiDirectory(project!!, VirtualFile(dir.path)) else null
    }

  /**
   * Trims, then drops one trailing .sql since the creator appends it: "V3__init.sql" becomes
   * "V3__init".
   */
  val fileNameWithoutExt: String get() = fileNameField.text.trim().removeSuffix(".sql")

  init {
    title = FlywayResourceBundle.message("flyway.versioned.migration")
    // init() builds the panel through createCenterPanel, so it follows the field set-up and the
    // title.
    init()
  }

  override fun createCenterPanel() = JPanel(GridLayout(2, 2)).apply {
    add(JLabel(FlywayResourceBundle.message("flyway.directory")))
    add(directoryField)
    add(JLabel(FlywayResourceBundle.message("flyway.file.name")))
    add(fileNameField)
  }

  override fun doValidate(): ValidationInfo? = when {
    fileNameWithoutExt.isEmpty() -> ValidationInfo(FlywayResourceBundle.message("flyway.file.name.empty"), fileNameField)
    // The name is checked first, so directory is read, and folders made, only once the name is
    // non-empty.
    null == directory -> ValidationInfo(FlywayResourceBundle.message("flyway.directory.invalid", directoryField.text), directoryField)
    else -> null
  }

  private companion object {
    /** `V<n>__`, n one past the highest major version of the migrations in [dir]. */
    fun nextVersionPrefix(dir: File): String {
      // Example: V1__a.sql, V2_1__b.sql and V10.2__c.sql give majors 1, 2 and 10, so the result is
      // V11__; a missing folder lists null and gives V1__, and a major too big for an Int is
      // ignored.
      val versions = dir.list().orEmpty().mapNotNull { Regex("^V(\\d+)[\\d._]*__").find(it)?.groupValues?.get(1)?.toIntOrNull() }
      return "V${(versions.maxOrNull() ?: 0) + 1}__"
    }
  }
}
