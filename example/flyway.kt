// Jobs of the Flyway migration actions.
import com.intellij.flyway.action.CreateFlywayVersionedAction
import com.intellij.flyway.action.CreateInitFlywayAction
import com.intellij.flyway.action.FlywayAction
import com.intellij.ide.IdeView
import com.intellij.jpa.jpb.model.orm.ep.OrmSearcher
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmSearcher
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiDirectory
import com.intellij.psi.search.GlobalSearchScope
import java.io.File

fun flywayJobs() = mapOf(
  "flyway-versioned" to Job("flyway-versioned <project-dir> <place> [folder]  (visible there? then creates a migration)") { flyway(it, CreateFlywayVersionedAction()) },
  "flyway-init" to Job("flyway-init <project-dir> <place> [Entity…]  (the same, from the DDL of those entities)") { flyway(it, CreateInitFlywayAction()) },
)

/**
 * Builds an action event from the arguments and prints whether the action is visible at the given
 * place. Only if it is does the job perform the action and report the file it opened.
 */
private fun flyway(args: List<String>, action: FlywayAction) {
  val project = Project(args[0])
  OrmSearcher.EP_NAME.registerExtension(JpaOrmSearcher(), project)
  // Arguments after the place that are existing directories become the view's folders; all the
  // others are taken as entity class names.
  val (dirs, names) = args.drop(2).partition { File(it).isDirectory }
  // All project classes are collected once so the names can be looked up below; a name with no
  // matching class makes first() throw.
  val classes = JavaPsiFacade.getInstance(project).classes(GlobalSearchScope.projectScope(project))
  val view = object : IdeView {
    override val directories = dirs.map { PsiDirectory(project, VirtualFile(File(it).absolutePath)) }.toTypedArray()
  }
  // This is the data context the action reads. The view and the selected items are null when no
  // directory or no name was given, so the action sees them as absent rather than empty.
  val data = mapOf("project" to project, "module" to ModuleManager.getInstance(project).modules.firstOrNull(), "IDEView" to view.takeIf { dirs.any() },
                   "selectedItems" to names.map { n -> classes.first { it.name == n } }.toTypedArray<Any>().takeIf { names.any() })
  // The place string becomes the event's place. update reads it before actionPerformed, so
  // visibility can depend on where the action is invoked.
  val event = AnActionEvent({ data[it] }, args[1])
  action.update(event)
  println("visible at ${args[1]}: ${event.presentation.isVisible}")
  // An action that update left invisible is not performed.
  if (!event.presentation.isVisible) return
  action.actionPerformed(event)
  // The last opened entry is taken as the created file; the second component of the pair is the
  // file.
  val file = FileEditorManager.getInstance(project).opened.lastOrNull()?.second
  // Only the init action also prints the file's text; for a versioned migration the path alone is
  // shown.
  println(file?.let { "created and opened ${it.path}" + if (action is CreateInitFlywayAction) "\n" + String(it.contentsToByteArray()) else "" } ?: "nothing created")
}
