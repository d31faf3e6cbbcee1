/*
 * Tests filtering in the data science table on a three-row CSV: a (price 5, rating 1.5), b (12,
 * empty) and c (20, nan). The table and its filtering model, taken from the grid's data hookup,
 * are built lazily and disposed with the project. Helpers walk the whole Swing tree to find
 * components, click buttons by their bundle text and read the first column of the grid's rows. The
 * first test applies and deletes a filter through the popup; the second drives one filter row's
 * combo boxes, value editor and quotes toggle.
 */
package com.intellij.scientific.tables

import com.intellij.database.run.ui.DataAccessType
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.Disposer
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.filters.FilterComparisonType.*
import com.intellij.scientific.tables.api.filters.FilterComparisonType
import com.intellij.scientific.tables.api.filters.FilterExpression.SingleExpression
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.filtering.*
import com.intellij.scientific.tables.panel.filtering.utils.FilterValueEditorTextField
import com.jetbrains.python.dataframe.CsvDataFrame
import java.awt.Component
import java.awt.Container
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JPanel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DSFilterTest {
  @TempDir
  lateinit var dir: File
  private val project by lazy { Project(dir.path) }
  private val table by lazy {
    val csv = File(dir, "t.csv").apply { writeText("name,price,rating\na,5,1.5\nb,12,\nc,20,nan\n") }
    DSTable(project, DSTableDataRetrieverFromDataSourceImpl(CsvDataFrame(csv), "df", DSTableDataType.PYTHON, true))
  }
  private val model by lazy { (table.grid.dataHookup as DSDataHookUp).dsFilteringModel }

  @AfterEach
  fun tearDown() = Disposer.dispose(project)

  /**
   * Depth-first, and the root itself is included.
   */
  private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap(::all) ?: emptyList())
  private inline fun <reified T> Component.find() = all(this).filterIsInstance<T>()
  private fun press(c: Component, key: String) = c.find<AbstractButton>().first { it.text == DSTableBundle.message(key) }.doClick()
  private fun names() = table.grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).rows.map { it.values[0] }

  @Test
  fun `apply and delete filters through the popup, one at a time`() {
    // Presets a filter price > 10 without applying it.
    model.setFilters(listOf(SingleExpression("price", GREATER, "10")))
    val controller = DSFilterController(table.grid)
    val popup = controller.createFiltersPopup()!!
    // While a popup is open, asking for another returns null.
    assertNull(controller.createFiltersPopup())
    press(popup.content, "filter.apply")
    // Only b (12) and c (20) pass price > 10.
    assertEquals(listOf("b", "c"), names())
    // Applying also closes the popup.
    assertTrue(controller.isFiltersApplied() && popup.isDisposed)
    press(controller.createFiltersPopup()!!.content, "filter.delete")
    // Deleting restores all three rows and clears the applied flag.
    assertTrue(names() == listOf("a", "b", "c") && !controller.isFiltersApplied())
    val open = controller.createFiltersPopup()!!
    Disposer.dispose(table.grid)
    // Disposing the grid must dispose a popup that is still open.
    assertTrue(open.isDisposed)
  }

  @Test
  fun `conditions, value editor and quotes toggle follow the column, the condition and typed quotes`() {
    // The initial expression asks for IS_NAN on rating and carries the value "5".
    val row = DSSingleFilterExpression(table.grid, model.columns, FilterComparisonType.entries, JPanel(), 0, DefaultActionGroup(), PropertyGraph(),
                                       SingleExpression("rating", IS_NAN, "5"))
    val panel = row.createPanel()
    val editor = panel.find<FilterValueEditorTextField>().single()
    val conditions = { panel.find<ComboBox<*>>().last().let { c -> List(c.itemCount) { c.getItemAt(it) } } }
    // IS_NAN takes no value, so the value reads as empty and the editor is disabled. CONTAINS is
    // not offered for the numeric rating column.
    assertTrue(row.getFilterSingleExpression().value == "" && !editor.isEnabled && CONTAINS !in conditions())
    panel.find<ComboBox<*>>().last().selectedItem = GREATER
    // A comparison such as GREATER needs a value, so the editor is enabled again.
    assertTrue(editor.isEnabled)

    // The toggle counts as shown when the parent holding the quotes button is visible.
    val quotes = { panel.find<AbstractButton>().single { it.text == DSTableBundle.message("filter.quotes") }.parent.isVisible }
    panel.find<ComboBox<*>>().first().selectedItem = "price"
    // The numeric price column offers no CONTAINS and hides the quotes toggle.
    assertFalse(CONTAINS in conditions() || quotes())
    panel.find<ComboBox<*>>().first().selectedItem = "name"
    // A text column offers exactly these conditions and shows the toggle.
    assertEquals(listOf(EQUAL, NOT_EQUAL, CONTAINS, NOT_CONTAINS, IS_NONE, IS_NOT_NONE), conditions())
    assertTrue(quotes())

    editor.document.setText("\"abc\"")
    // Typing a quoted value switches the toggle on.
    assertEquals(true, row.isQuoteSelected())
    row.onUnquoteSelected()
    // Unquoting strips the quotes from the value and turns the toggle off.
    assertEquals("abc" to false, row.getFilterSingleExpression().value to row.isQuoteSelected())
    row.onQuoteSelected()
    // Quoting wraps the editor text in quotes again.
    assertEquals("\"abc\"" to true, editor.document.text to row.isQuoteSelected())
  }
}
