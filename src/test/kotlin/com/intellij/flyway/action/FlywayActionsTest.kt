/*
 * Exercises the Flyway creation actions against a temporary Maven project whose pom mentions
 * org.flywaydb and which holds a resources folder and a JPA entity A. Project setup is lazy and
 * registers the JPA ORM searcher and an event data provider that returns a MariaDB store
 * everywhere except the "Tree" place. Events are built from one key-value pair plus the project,
 * and visibility is read after running update. Dialogs are answered through TestDialogManager,
 * whose answer is reset after each test before the project is disposed.
 */
package com.intellij.flyway.action

import com.intellij.ide.IdeView
import com.intellij.jpa.jpb.model.action.StructureKeys
import com.intellij.jpa.jpb.model.action.creation.EventDataProviderEP
import com.intellij.jpa.jpb.model.core.model.datastore.RdbmsDataStore
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.ep.OrmSearcher
import com.intellij.jpa.jpb.model.orm.jpa.*
import com.intellij.liquibase.common.gui.InitChangeLogDialog
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.io.TempDir
import java.io.File

class FlywayActionsTest {
  @TempDir
  lateinit var dir: File
  private val project by lazy {
    File(dir, "pom.xml").writeText("org.flywaydb")
    File(dir, "src/main/resources").mkdirs()
    File(dir, "A.java").writeText("@jakarta.persistence.Entity class A { @jakarta.persistence.Id Long id; String fullName; }")
    Project(dir.path).also {
      OrmSearcher.EP_NAME.registerExtension(JpaOrmSearcher(), it)
      EventDataProviderEP.EP_NAME.registerExtension(object : EventDataProviderEP {
        // Returning null for "Tree" lets the init dialog fall back to the datasource URL found in
        // the project's files.
        override fun getRdbmsDataStore(e: AnActionEvent) = RdbmsDataStore("jdbc:mariadb://h").takeIf { e.place != "Tree" }
      }, it)
    }
  }
  private val a by lazy { JavaPsiFacade.getInstance(project).findClass("A", GlobalSearchScope.projectScope(project))!! }

  @AfterEach
  fun tearDown() {
    TestDialogManager.answer = null
    Disposer.dispose(project)
  }

  /**
   * Data ids are looked up by name in a two-entry map, so the event knows the project and at most
   * one other key.
   */
  private fun event(place: String, key: DataKey<*>? = null, value: Any? = null) = AnActionEvent({ mapOf(key?.name to value, "project" to project)[it] }, place)
  private fun visible(e: AnActionEvent) = e.also { CreateFlywayVersionedAction().update(it) }.presentation.isVisible
  /**
   * Simulates a project view popup whose IdeView has exactly one selected directory, dir/path.
   */
  private fun inView(path: String) = event("ProjectViewPopup", LangDataKeys.IDE_VIEW, object : IdeView {
    override val directories = arrayOf(PsiDirectory(project, VirtualFile("$dir/$path")))
  })

  @Test
  fun versionedCreatesTheNextVersionInTheSelectedFolder() {
    val e = inView("src/main/resources")
    // Existing versions are 1, 3.1 and 2.5, so the highest major version is 3 and the next one
    // expected is 4. V9.txt is not a .sql migration and is not counted.
    listOf("V1__a.sql", "V3_1__b.sql", "V2.5__c.sql", "V9.txt").forEach { File(dir, "src/main/resources/$it").createNewFile() }
    assertTrue(visible(e))
    // A false answer cancels the dialog, so this first run must create nothing; the single() below
    // proves only the second run opened a file.
    TestDialogManager.answer = { false }
    CreateFlywayVersionedAction().actionPerformed(e)
    // Appending "x" to the proposed name yields V4__x.sql, so the dialog must propose "V4__".
    TestDialogManager.answer = { (it as FlywayVersionedCreationDialog).fileNameField.text += "x"; true }
    CreateFlywayVersionedAction().actionPerformed(e)
    assertEquals("$dir/src/main/resources/V4__x.sql", FileEditorManager.getInstance(project).opened.single().second.path)
  }

  @Test
  fun versionedVisibilityByPlace() {
    assertFalse(visible(AnActionEvent({ null }, "MainMenu")))
    assertTrue(visible(event("DatabaseViewPopup")))
    assertTrue(visible(event("GoToAction", CommonDataKeys.PSI_ELEMENT, a)))
    assertTrue(visible(event("Tree", PlatformCoreDataKeys.SELECTED_ITEMS, arrayOf<Any>(JpaOrmEntity(a)))))
    assertTrue(visible(event("Tree", StructureKeys.ORM_FRAMEWORK, JpaOrmFramework)))
    // src is not a resources folder, so the action is hidden there.
    assertFalse(visible(inView("src")))
    // Blanking the pom removes the Flyway marker, which hides the action even in the resources
    // folder.
    File(dir, "pom.xml").writeText("")
    assertFalse(visible(inView("src/main/resources")))
    assertTrue(visible(event("MainMenu")))
  }

  @Test
  fun initWritesTheDdlAndSeedsItsDialog() {
    // Only the versioned creation dialog gets a file name; any other dialog is simply accepted.
    TestDialogManager.answer = { (it as? FlywayVersionedCreationDialog)?.fileNameField?.text = "V1__a"; true }
    CreateInitFlywayAction().actionPerformed(event("EditorToolbar", PlatformCoreDataKeys.SELECTED_ITEMS, arrayOf<Any>(a)))
    // The expected DDL shows the mapping: Long id becomes bigint primary key, and fullName becomes
    // full_name varchar(255). The file is written under the default db/migration folder.
    assertEquals("create table a (\n    id bigint primary key,\n    full_name varchar(255)\n);\n", File(dir, "src/main/resources/db/migration/V1__a.sql").readText())
    var dialog: InitChangeLogDialog? = null
    // Captures the init dialog and cancels it, so seed can read the fields the action filled in.
    TestDialogManager.answer = { dialog = it as InitChangeLogDialog; false }
    fun seed(e: AnActionEvent) = CreateInitFlywayAction().actionPerformed(e).let { dialog!!.panel.run {
      listOf(dialog!!.title, sourceDbField.selectedItem, sourceDbTypeField.selectedItem, sourceDbTypeField.isEnabled, entitiesInScope.size)
    } }
    // From the editor toolbar the URL comes from the event data provider (MariaDB, type MYSQL),
    // the type box stays editable and the single entity A is in scope.
    assertEquals(listOf("Init DDL", "jdbc:mariadb://h", DbType.MYSQL, true, 1), seed(event("EditorToolbar")))
    File(dir, "src/main/resources/application.properties").writeText("spring.datasource.url=jdbc:postgresql://h")
    FileEditorManager.getInstance(project).openFileEditor(OpenFileDescriptor(project, VirtualFile("$dir/consoles/db/c.sql")), true)
    // Under "Tree" the provider gives no store, so the URL is read from spring.datasource.url.
    // With an SQL console open, the title changes and the type box is locked.
    assertEquals(listOf("Flyway Init Migration", "jdbc:postgresql://h", DbType.POSTGRES, false, 1), seed(event("Tree", CommonDataKeys.PSI_ELEMENT, a)))
  }
}
