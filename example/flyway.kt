// Jobs of the Flyway migration actions (006).
import com.intellij.flyway.action.CreateFlywayVersionedAction
import com.intellij.flyway.action.CreateInitFlywayAction
import com.intellij.flyway.action.FlywayAction
import com.intellij.ide.IdeView
import com.intellij.jpa.jpb.model.action.creation.EventDataProviderEP
import com.intellij.jpa.jpb.model.orm.ep.OrmSearcher
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmSearcher
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.util.OrmUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiDirectory
import com.intellij.psi.search.GlobalSearchScope
import java.io.File

fun flywayJobs() = mapOf(
  "flyway-versioned" to Job("flyway-versioned <project-dir> <place> [selected-folder]  (whether the versioned migration action shows there; if so, performs it and prints the file)", ::flywayVersioned),
  "flyway-init" to Job("flyway-init <project-dir> <place> [Entity…]  (the same for the init migration, those entities selected, and prints the file's DDL)", ::flywayInit),
)

private fun flywayVersioned(args: List<String>) = flyway(args, CreateFlywayVersionedAction()) { project ->
  val dir = args.getOrNull(2)?.let { PsiDirectory(project, VirtualFile(File(it).absolutePath)) }
  mapOf(LangDataKeys.IDE_VIEW.name to dir?.let { object : IdeView { override val directories = arrayOf(it) } }, CommonDataKeys.PSI_ELEMENT.name to dir)
}

private fun flywayInit(args: List<String>) = flyway(args, CreateInitFlywayAction()) { project ->
  val classes = JavaPsiFacade.getInstance(project).classes(GlobalSearchScope.projectScope(project))
  mapOf(PlatformCoreDataKeys.SELECTED_ITEMS.name to args.drop(2).map { name -> classes.first { it.name == name } }.toTypedArray<Any>())
}

/** Opens the project, registers what the JPA model and database plug-ins would, and updates and performs the action at the place. */
private fun flyway(args: List<String>, action: FlywayAction, selection: (Project) -> Map<String, Any?>) {
  val project = Project(args[0])
  OrmSearcher.EP_NAME.registerExtension(JpaOrmSearcher(), project)
  EventDataProviderEP.EP_NAME.registerExtension(object : EventDataProviderEP {
    // The database view offers the data source the project is configured with.
    override fun getRdbmsDataStore(e: AnActionEvent) = if (e.place != "DatabaseViewPopup") null
      else ModuleManager.getInstance(project).modules.firstNotNullOfOrNull { OrmUtil.getAssociatedDataStore(project, OrmUnit(it, JpaOrmFramework)) }
  }, project)
  val data = selection(project) + mapOf(CommonDataKeys.PROJECT.name to project, PlatformCoreDataKeys.MODULE.name to ModuleManager.getInstance(project).modules.first())
  val event = AnActionEvent({ data[it] }, args[1])
  action.update(event)
  println("visible at ${args[1]}: ${event.presentation.isEnabledAndVisible}")
  if (event.presentation.isEnabledAndVisible) {
    action.actionPerformed(event)
    val file = FileEditorManager.getInstance(project).opened.lastOrNull()?.second
    println(if (file == null) "nothing created" else "created and opened ${file.path}")
    if (file != null && action is CreateInitFlywayAction) println(String(file.contentsToByteArray()))
  }
  Disposer.dispose(project)
}
