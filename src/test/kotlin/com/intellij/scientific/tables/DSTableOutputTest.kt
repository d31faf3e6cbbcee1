/*
 * Tests the output actions of the data science table on a two-row CSV source: opening a table in a
 * new tab, the visibility of that action and of the static-output label, switching between the
 * chart and table pages, and appending raw data chunks. Each event looks data keys up by name in
 * the given pairs and runs the action's update before being returned, so its presentation already
 * holds the computed state. tearDown clears the platform prefix property that one test sets before
 * it disposes the project.
 */
package com.intellij.scientific.tables

import com.intellij.database.run.ui.DataAccessType
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.actionSystem.impl.ActionButton.CUSTOM_HELP_TOOLTIP
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.scientific.tables.api.*
import com.intellij.scientific.tables.charts.panel.actions.*
import com.intellij.scientific.tables.editor.*
import com.intellij.scientific.tables.nestedTable.NestedTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.panel.*
import com.intellij.scientific.tables.panel.actions.*
import com.intellij.ui.charts.LineChartComponent
import com.jetbrains.python.dataframe.CsvDataFrame
import java.awt.BorderLayout
import java.io.File
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DSTableOutputTest {
  @TempDir
  lateinit var dir: File
  private val project by lazy { Project(dir.path) }

  @AfterEach
  fun tearDown() {
    System.clearProperty("idea.platform.prefix")
    Disposer.dispose(project)
  }

  private fun data(type: DSTableDataType = DSTableDataType.KOTLIN_DATAFRAME, dynamic: Boolean = true) =
    DSTableDataRetrieverFromDataSourceImpl(CsvDataFrame(File(dir, "t.csv").apply { writeText("a,b\n1,2\n3,4\n") }), "df", type, dynamic)

  private fun event(action: AnAction, vararg data: Pair<DataKey<*>, Any?>) =
    AnActionEvent(DataContext { id -> data.firstOrNull { it.first.name == id }?.second }, "", action.templatePresentation.clone()).also(action::update)

  private fun event(action: AnAction, table: DSTable) = event(action, DS_TABLE_DATA_KEY to table, CommonDataKeys.PROJECT to table.project)

  @Test
  fun `open in new tab`() {
    FileEditorProvider.EP_NAME.registerExtension(DSTableFileEditorProvider(), project)
    val open = DSOpenInNewTabAction()
    val editors = { FileEditorManager.getInstance(project).allEditors.map { it as DSTableFileEditor } }
    open.actionPerformed(event(open, DSTable(project, NestedTableDataRetrieverFromDataSource(data()))))
    // A nested table opens as a tab named "Out" that holds the inner source retriever, not the
    // nested wrapper.
    assertTrue(editors().single().file.name == "Out" && editors()[0].file.tableDataRetriever is DSTableDataRetrieverFromDataSourceImpl)
    open.actionPerformed(event(open, DSTable(project, data(), "sales")))
    // A named table opens a "sales" tab. The delegating retriever opens none, because only two
    // editors are expected.
    open.actionPerformed(event(open, DSTable(project, object : DSTableDataRetrieverFromDataSource by data() {})))
    val rows = editors()[1].component.grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).rows
    // The "sales" tab shows both CSV rows.
    assertEquals(listOf("Out", "sales") to 2, editors().map { it.file.name } to rows.size)
  }

  @Test
  fun `visibility of open in new tab and of the static label`() {
    val open = DSOpenInNewTabAction()
    fun shown(action: AnAction, vararg data: Pair<DataKey<*>, Any?>) = event(action, *data).presentation.isVisible
    val python = DSTable(project, data(DSTableDataType.PYTHON))
    val editor = DSTableFileEditor(project, DSTableVirtualFile("t", project, data()))
    assertTrue(shown(open, DS_TABLE_DATA_KEY to DSTable(project, data(DSTableDataType.EXTERNAL))))
    // The action is hidden with no table, for Python tables and for tables built with
    // usePowerfulTable; an external table shows it.
    assertFalse(shown(open) || shown(open, DS_TABLE_DATA_KEY to python) || shown(open, DS_TABLE_DATA_KEY to DSTable(project, data(), usePowerfulTable = true)))
    // It is hidden for the table that already sits inside a table file editor.
    assertFalse(shown(open, DS_TABLE_DATA_KEY to editor.component, PlatformCoreDataKeys.FILE_EDITOR to editor))
    System.setProperty("idea.platform.prefix", "DataScience")
    // With the DataScience platform prefix, Python tables show it as well.
    assertTrue(shown(open, DS_TABLE_DATA_KEY to python))

    val label = DSStaticOutput()
    val static = DSTable(project, data(dynamic = false))
    // The label is hidden with no table and for a dynamic table.
    assertFalse(shown(label) || shown(label, DS_TABLE_DATA_KEY to python))
    val p = event(label, static).presentation
    // A static table shows the label disabled and with a help tooltip.
    assertTrue(p.isVisible && !p.isEnabled && p.getClientProperty(CUSTOM_HELP_TOOLTIP) != null)
    // Inside a Jupyter console context the tooltip is left out.
    assertNull(event(label, DS_TABLE_DATA_KEY to static, JUPYTER_CONSOLE_CONTEXT_KEY to true).presentation.getClientProperty(CUSTOM_HELP_TOOLTIP))
  }

  @Test
  fun `chart and table pages`() {
    val table = DSTable(project, data())
    val (chart, tablePage) = DSShowChartAction() to DSShowTableAction()
    fun page(): Any? {
      // Flushes the event queue before the centre component of the table's BorderLayout is read.
      SwingUtilities.invokeAndWait {}
      return (table.layout as BorderLayout).getLayoutComponent(BorderLayout.CENTER)
    }
    chart.actionPerformed(event(chart, table))
    assertTrue(chart.isSelected(event(chart, table)) && !tablePage.isSelected(event(tablePage, table)))
    // The chart appears asynchronously, so this waits up to 250 × 20 ms, that is 5 seconds.
    repeat(250) { if (page() !is LineChartComponent) Thread.sleep(20) }
    assertTrue(page() is LineChartComponent && table.rightToolbar.component.isVisible)
    tablePage.actionPerformed(event(tablePage, table))
    // Back on the table page the grid is centred again and the right toolbar is hidden.
    assertTrue(page() === table.grid && !table.rightToolbar.component.isVisible)
  }

  @Test
  fun `data chunks are appended by column`() {
    val cols = mutableListOf(mutableListOf<Any>(0L), mutableListOf<Any>(9L))
    // The chunk is given column by column, so 1 and 3 extend the first column and 2 and 4 the
    // second.
    appendDataChunk(data(), cols, DSTableRawData(listOf(listOf(1L, 3L), listOf(2L, 4L))), false)
    // A chunk with null data appends nothing.
    appendDataChunk(data(), cols, DSTableRawData(null), false)
    assertEquals(listOf(listOf(0L, 1L, 3L), listOf(9L, 2L, 4L)), cols)
  }
}
