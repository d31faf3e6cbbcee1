/*
 * Tests which classes the Spring Data JDBC ORM searcher treats as entities. project writes each
 * given class into a one-module project in the temp dir. It also registers the JPA searcher and
 * this searcher as ORM extensions under plugins, which tearDown disposes so each test starts
 * without them. The first test covers @Table classes, repository domain types and embedded owners;
 * the second covers JPA entities and per-module settings.
 */
package com.intellij.spring.data

import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.jpa.jpb.model.orm.ep.OrmSearcher
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmSearcher
import com.intellij.jpa.jpb.model.orm.model.OrmUnitSettingsStore
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.spring.data.jdbc.orm.SpringDataJdbcOrmSearcher
import com.intellij.spring.data.jdbc.orm.model.SpringDataJdbcOrmUnit
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SpringDataJdbcOrmSearcherTest {
  @TempDir
  lateinit var dir: File
  private val plugins = Disposer.newDisposable()
  private val searcher = SpringDataJdbcOrmSearcher()
  private val table = "import org.springframework.data.relational.core.mapping.Table;"

  @AfterEach
  fun tearDown() = Disposer.dispose(plugins)

  /** A project of one module whose classes are `package.Name:source`. */
  private fun project(vararg classes: String): Project {
    File(dir, "pom.xml").writeText("<project/>")
    // Splits at the first colon only, so a source may hold colons.
    for ((name, source) in classes.map { it.split(':', limit = 2) }) {
      File(dir, "src/${name.replace('.', '/')}.java").apply { parentFile.mkdirs() }.writeText("package ${name.substringBeforeLast('.')}; $source")
    }
    OrmSearcher.EP_NAME.registerExtension(JpaOrmSearcher(), plugins)
    OrmSearcher.EP_NAME.registerExtension(searcher, plugins)
    return Project(dir.path)
  }

  /**
   * Gives isEntity for each class, in the order named.
   */
  private fun Project.entities(vararg fqns: String) = fqns.map { searcher.isEntity(psiClass(it)) }
  private fun Project.psiClass(fqn: String) = JavaPsiFacade.getInstance(this).findClass(fqn, GlobalSearchScope.projectScope(this))!!

  @Test
  fun `finds Table classes and repository domain classes`() {
    val project = project("a.Person:$table @Table(\"PEOPLE\") class Person { @org.springframework.data.relational.core.mapping.Embedded Plain plain; }",
                          "a.Customer:class Customer {}", "a.Plain:class Plain {}",
                          "a.Repo:interface Repo extends org.springframework.data.repository.CrudRepository<Customer, Long> {}")
    // Plain has neither @Table nor a repository, so it is no entity.
    assertFalse(searcher.isEntity(project.psiClass("a.Plain")))
    val person = searcher.findEntityForClass(project.psiClass("a.Person"))
    // Looking up people finds the same entity as PEOPLE, so table names match regardless of case.
    assertSame(person, searcher.findEntityByTableName(project, "people"))
    // Customer is found only as the domain type of CrudRepository<Customer, Long>.
    assertEquals(project.psiClass("a.Customer"), searcher.findEntityForFqn(Fqn.ofFullName("a.Customer"), project, null)!!.classPsiPointer!!.element)
    assertTrue(searcher.hasAnyEntity(project, null))
    assertEquals(listOf(person), searcher.findEmbeddedEntityOwner(searcher.findOrCreateEmbeddedEntity(project.psiClass("a.Plain"))!!).keys.toList())
    // Only Person is listed here; Customer, a repository domain type, is not.
    assertEquals(listOf(project.psiClass("a.Person")), searcher.findEntityClasses(project, GlobalSearchScope.allScope(project)).toList())
  }

  @Test
  fun `JPA entities need Table, settings packages match subpackages, data source from settings`() {
    val jpa = "import jakarta.persistence.Entity; @Entity"
    val project = project("a.Jpa:$jpa class Jpa {}", "a.JpaTable:$table $jpa @Table class JpaTable {}",
                          "a.Repo:interface Repo extends org.springframework.data.repository.Repository<Jpa, Long> {}",
                          "a.b.c.X:class X {}", "a.bc.Y:class Y {}")
    val settings = OrmUnitSettingsStore.getInstance(project)[SpringDataJdbcOrmUnit(ModuleManager.getInstance(project).modules.single())]
    // Package a.b covers a.b.c.X but not a.bc.Y, because matching goes by whole package segments.
    settings.packages += "a.b"
    settings.dataSourceId = "db"
    // Jpa stays false even though a Repository uses it, as an @Entity class also needs @Table.
    assertEquals(listOf(false, true, true, false), project.entities("a.Jpa", "a.JpaTable", "a.b.c.X", "a.bc.Y"))
    assertEquals("db", searcher.findAssociatedDataSourceId(searcher.findEntityForClass(project.psiClass("a.b.c.X"))!!))
  }
}
