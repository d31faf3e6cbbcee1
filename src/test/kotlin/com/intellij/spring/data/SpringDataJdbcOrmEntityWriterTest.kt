/*
 * Tests how the Spring Data JDBC entity writer turns attribute models into Java source. write
 * builds an Order entity for table orders in schema shop and first lets the writer create datatype
 * classes such as Address in the temp dir. It then generates the entity and flattens the text of
 * its single file to one line. A second test adds an attribute to a class already on disk.
 */
package com.intellij.spring.data

import com.intellij.jpa.jpb.model.model.*
import com.intellij.jpa.jpb.model.model.EntityAttribute.Cardinality.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.spring.data.jdbc.orm.SpringDataJdbcOrmEntityWriter
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SpringDataJdbcOrmEntityWriterTest {
  @TempDir
  lateinit var dir: File
  private val writer = SpringDataJdbcOrmEntityWriter()
  private val long = Datatypes.BasicDatatype("java.lang.Long")
  /**
   * Line's id maps to column line_id, which becomes the keyColumn of the one-to-many mapping.
   */
  private val line = EntityModel("a", "Line", "line", attributes = mutableListOf(EntityAttributeModel("id", long, isId = true, column = "line_id")))
  private val address = EntityModel("a", "Address", "address", isPersistentEntity = false)

  private fun write(vararg attributes: EntityAttributeModel) = runBlocking {
    val model = EntityModel("a", "Order", "orders", "shop", attributes = attributes.toMutableList())
    val directory = PsiDirectory(Project(dir.path), VirtualFile(dir.path))
    writer.createDatatypeObjects(attributes.toList(), listOf(model), directory, SourceLanguage.JAVA)
    // Each newline and the indent after it become one space, so the expected text fits on one
    // line.
    writer.createEntity(model, directory, SourceLanguage.JAVA, false).single().text.replace(Regex("\n\\s*"), " ")
  }

  @Test
  fun `writes each attribute as the rules say`() {
    val text = write(
      EntityAttributeModel("id", long, isId = true, column = "id"), EntityAttributeModel("total", long, column = "total"),
      EntityAttributeModel("note", long, column = "remark"),
      EntityAttributeModel("address", address, isEmbedded = true),
      EntityAttributeModel("lines", line, cardinality = ONE_TO_MANY, collectionType = Datatypes.CollectionDatatype.List, joinColumns = mapOf("order_id" to "id")),
      EntityAttributeModel("line", line, column = "line_ref", cardinality = MANY_TO_ONE, joinColumns = mapOf("line_ref" to "id")),
      EntityAttributeModel("pair", line, cardinality = ONE_TO_ONE, joinColumns = mapOf("x" to "a", "y" to "b")))
    // Columns named like their field get no @Column, while remark does. One-to-many gives
    // @MappedCollection with idColumn taken from the join column. Many-to-one and one-to-one give
    // AggregateReference with Line's Long id, and the two-column one-to-one has no annotation.
    assertTrue("@Table(name = \"orders\", schema = \"shop\") public class Order { @Id private Long id; private Long total; @Column(\"remark\") private Long note; " +
               "@Embedded private Address address; @MappedCollection(idColumn = \"order_id\", keyColumn = \"line_id\") private List<Line> lines; " +
               "@Column(\"line_ref\") private AggregateReference<Line, Long> line; private AggregateReference<Line, Long> pair;" in text, text)
    File(dir, "Address.java").writeText("kept")
    val embeddedId = write(EntityAttributeModel("pk", address, isId = true, isEmbedded = true))
    // An existing Address.java is not overwritten.
    assertEquals("kept", File(dir, "Address.java").readText())
    // An embedded id is marked @Embedded.Nullable, and the entity gets no constructor.
    assertTrue("@Id @Embedded.Nullable private Address pk;" in embeddedId && "public Order(" !in embeddedId, embeddedId)
  }

  @Test
  fun `adds attributes to an existing class`() = runBlocking {
    File(dir, "Item.java").writeText("package a;\n\npublic class Item {\n}\n")
    val project = Project(dir.path)
    val item = JavaPsiFacade.getInstance(project).findClass("a.Item", GlobalSearchScope.projectScope(project))!!
    writer.addAttributes(EntityModel("a", "Item", "item"), item, listOf(EntityAttributeModel("title", long, column = "name")), null)
    val text = File(dir, "Item.java").readText()
    // The Column import and the annotated field are written into the file.
    assertTrue("import org.springframework.data.relational.core.mapping.Column;" in text && "@Column(\"name\")\n    private Long title;" in text, text)
  }
}
