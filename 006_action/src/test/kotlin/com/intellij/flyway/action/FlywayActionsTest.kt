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
    File(dir, "pom.xml").writeText("<groupId>org.flywaydb</groupId>")
    File(dir, "src/main/resources").mkdirs()
    File(dir, "Order.java").writeText("@jakarta.persistence.Entity class Order { @jakarta.persistence.Id Long id; String fullName; }")
    Project(dir.path).also { OrmSearcher.EP_NAME.registerExtension(JpaOrmSearcher(), it) }
  }
  private val order by lazy { JavaPsiFacade.getInstance(project).findClass("Order", GlobalSearchScope.projectScope(project))!! }

  @AfterEach
  fun tearDown() {
    TestDialogManager.answer = null
    Disposer.dispose(project)
  }

  private fun event(place: String, vararg data: Pair<DataKey<*>, Any>): AnActionEvent {
    val map = data.associate { it.first.name to it.second } + (CommonDataKeys.PROJECT.name to project)
    return AnActionEvent({ map[it] }, place)
  }

  private fun visible(e: AnActionEvent) = e.also { CreateFlywayVersionedAction().update(it) }.presentation.isVisible
  private fun view(path: String) = LangDataKeys.IDE_VIEW to object : IdeView {
    override val directories = arrayOf(PsiDirectory(project, VirtualFile("$dir/$path")))
  }
  private fun store(url: String) = EventDataProviderEP.EP_NAME.registerExtension(object : EventDataProviderEP {
    override fun getRdbmsDataStore(e: AnActionEvent) = RdbmsDataStore(url)
  }, project)

  @Test
  fun versionedCreatesTheMigrationInTheSelectedFolder() {
    val e = event("ProjectViewPopup", view("src/main/resources"))
    assertTrue(visible(e))
    TestDialogManager.answer = { false }
    CreateFlywayVersionedAction().actionPerformed(e)
    assertEquals(0, File(dir, "src/main/resources").list()!!.size)
    TestDialogManager.answer = { (it as FlywayVersionedCreationDialog).fileNameField.text += "init"; true }
    CreateFlywayVersionedAction().actionPerformed(e)
    assertEquals("$dir/src/main/resources/V1__init.sql", FileEditorManager.getInstance(project).opened.single().second.path)
  }

  @Test
  fun versionedVisibilityByPlace() {
    assertFalse(AnActionEvent({ null }, "MainMenu").also { CreateFlywayVersionedAction().update(it) }.presentation.isVisible)
    assertFalse(visible(event("DatabaseViewPopup")))
    store("jdbc:h2:mem:db")
    assertTrue(visible(event("DatabaseViewPopup")))
    assertTrue(visible(event("GoToAction", CommonDataKeys.PSI_ELEMENT to order)))
    assertFalse(visible(event("ICON_NAVIGATION")))
    assertTrue(visible(event("JpaStructure", PlatformCoreDataKeys.SELECTED_ITEMS to arrayOf<Any>(JpaOrmEntity(order)))))
    assertTrue(visible(event("JpaStructure", StructureKeys.ORM_FRAMEWORK to JpaOrmFramework)))
    assertTrue(visible(event("JpaStructure", StructureKeys.STRUCTURE_NODE to VirtualFile("$dir/db"))))
    assertFalse(visible(event("ProjectViewPopup", view("src/main/java"))))
    File(dir, "pom.xml").writeText("<project/>")
    assertFalse(visible(event("ProjectViewPopup", view("src/main/resources"))))
    assertTrue(visible(event("MainMenu")))
  }

  @Test
  fun proposesTheNextVersion() {
    listOf("V1__a.sql", "V3_1__b.sql", "V2.5__c.sql", "R__d.sql", "V9.txt").forEach { File(dir, it).createNewFile() }
    assertEquals("V4__", FlywayVersionedCreationDialog(project, dir.path, null).fileNameField.text)
  }

  @Test
  fun initWritesTheDdlOfTheSelectedEntities() {
    TestDialogManager.answer = { (it as? FlywayVersionedCreationDialog)?.fileNameField?.text = "V1__init"; true }
    CreateInitFlywayAction().actionPerformed(event("ProjectViewPopup", PlatformCoreDataKeys.SELECTED_ITEMS to arrayOf<Any>(order)))
    assertEquals("create table order (\n    id bigint primary key,\n    full_name varchar(255)\n);\n",
                 File(dir, "src/main/resources/db/migration/V1__init.sql").readText())
  }

  @Test
  fun initDialogSeeding() {
    var dialog: InitChangeLogDialog? = null
    TestDialogManager.answer = { dialog = it as InitChangeLogDialog; false }
    fun seed(e: AnActionEvent) = CreateInitFlywayAction().actionPerformed(e).let { dialog!!.title to dialog!!.panel }
    store("jdbc:mariadb://host/db")
    val (title, fromEvent) = seed(event("EditorToolbar"))
    assertEquals(listOf("Init DDL", dir.name, "jdbc:mariadb://host/db", DbType.MYSQL, false), listOf(title, fromEvent.persistenceUnit!!.name,
      fromEvent.sourceDbField.selectedItem, fromEvent.sourceDbTypeField.selectedItem, fromEvent.sourceModelBtn.isSelected))
    File(dir, "src/main/resources/application.properties").writeText("spring.datasource.url=jdbc:postgresql://host/db")
    FileEditorManager.getInstance(project).openFileEditor(OpenFileDescriptor(project, VirtualFile("$dir/consoles/db/console.sql")), true)
    val (flywayTitle, fromUnit) = seed(event("ProjectViewPopup", CommonDataKeys.PSI_ELEMENT to order))
    assertEquals(listOf("Flyway Init Migration", "jdbc:postgresql://host/db", DbType.POSTGRES, false, true, 1), listOf(flywayTitle,
      fromUnit.sourceDbField.selectedItem, fromUnit.sourceDbTypeField.selectedItem, fromUnit.sourceDbTypeField.isEnabled,
      fromUnit.sourceModelBtn.isSelected, fromUnit.entitiesInScope.size))
  }
}
