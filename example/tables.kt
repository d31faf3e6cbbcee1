// Jobs of the table output parts.
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.ModelIndexSet
import com.intellij.database.run.ui.DataAccessType
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.scientific.tables.DSTableDataRetrieverFromDataSourceImpl
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.charts.panel.actions.DSShowChartAction
import com.intellij.scientific.tables.charts.panel.actions.DSShowTableAction
import com.intellij.scientific.tables.charts.panel.actions.LoadingPanel
import com.intellij.scientific.tables.editor.DSTableFileEditorProvider
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.actions.DSOpenInNewTabAction
import com.intellij.scientific.tables.panel.actions.DSStaticOutput
import com.intellij.scientific.tables.panel.filtering.DSFilterController
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import com.intellij.scientific.tables.settings.ui.ShowCompactStatisticsPropertyReference
import com.intellij.scientific.tables.settings.ui.StatisticsPanelsDefaultModeReference
import com.intellij.ui.charts.LineChartComponent
import com.jetbrains.python.dataframe.CsvDataFrame
import java.awt.BorderLayout
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

fun tablesJobs() = mapOf(
  "table-output" to Job("table-output <file.csv> [kotlin|external|python] [dynamic|static]  (its actions, a new tab, the chart)", ::tableOutput),
  "table-filter" to Job("table-filter <file.csv>  (filters the rows shown)", ::tableFilter),
  "table-settings" to Job("table-settings [compact=true|false] [mode=OFF|COMPACT|DETAILED]  (writes and reads the settings)", ::tableSettings),
)

/** The host's frame: the project, and the editor of the tab, for the actions inside. */
private class HostTab(val project: Project, val editor: FileEditor?, content: JComponent) : JPanel(BorderLayout()), UiDataProvider {
  // The content fills the panel's centre, since BorderLayout puts a component added without a
  // constraint there.
  init {
    add(content)
  }

  // Actions inside the tab get the project and editor from this snapshot; the editor is null for
  // the first output tab.
  override fun uiDataSnapshot(sink: DataSink) {
    sink[CommonDataKeys.PROJECT] = project
    sink[PlatformCoreDataKeys.FILE_EDITOR] = editor
  }
}

/** Registers what the tables plug-in descriptor declares, opens the CSV as an output in a window and runs [job] in it. */
private fun withOutput(file: File, type: DSTableDataType, dynamic: Boolean, job: (DSTable, JTabbedPane) -> Unit) {
  // The project is rooted at the CSV's folder.
  val project = Project(file.absoluteFile.parent)
  // The toolbar group is registered under its id before the table is built. The texts set here are
  // the keys by which tableOutput later finds the buttons.
  ActionManager.getInstance().registerAction("DSTableToolbar", DefaultActionGroup(
    DSShowTableAction().apply { templatePresentation.text = "Table" },
    DSShowChartAction().apply { templatePresentation.text = "Chart" },
    DSOpenInNewTabAction().apply { templatePresentation.text = "Open in new tab" },
    DSStaticOutput().apply { templatePresentation.text = "Static output" },
    object : AnAction("Filter") {
      // The action takes the table from the event's data, and !! requires it to be there.
      override fun actionPerformed(e: AnActionEvent) = openFilterPopup(e.getData(DS_TABLE_DATA_KEY)!!)
    },
  ))
  // Registering the table editor provider lets "Open in new tab" open the output as an editor.
  FileEditorProvider.EP_NAME.registerExtension(DSTableFileEditorProvider(), project)
  // The data frame reads the CSV, and the type and the dynamic flag are handed to the retriever
  // together with the file path.
  val table = DSTable(project, DSTableDataRetrieverFromDataSourceImpl(CsvDataFrame(file), file.absolutePath, type, dynamic), file.nameWithoutExtension)
  // The output tab has no editor; tabs added later carry their own.
  val tabs = JTabbedPane().apply { addTab("Output", HostTab(project, null, table)) }
  // The job runs on the calling thread once the window is shown, and the project is disposed only
  // after the window closes.
  showUntilClosed("Table output: ${file.name}", tabs, 700, 400) { job(table, tabs) }
  Disposer.dispose(project)
}

/**
 * Reads the grid's rows including pending mutations. Each row becomes its values joined by commas
 * with nulls as empty, so [1, null, x] gives "1,,x".
 */
private fun rows(table: DSTable) = table.grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).rows.map { row -> row.values.joinToString(",") { it?.toString() ?: "" } }

/**
 * Opens the output, lists the toolbar buttons, opens the output in a new tab and compares row
 * counts. It then switches to the chart and back to the table, printing the page each time.
 */
private fun tableOutput(args: List<String>) {
  // Any type other than kotlin or external, including no type at all, is Python; the output is
  // dynamic unless "static" is given.
  val type = when (args.getOrNull(1)) { "kotlin" -> DSTableDataType.KOTLIN_DATAFRAME; "external" -> DSTableDataType.EXTERNAL; else -> DSTableDataType.PYTHON }
  withOutput(File(args.first()), type, args.getOrNull(2) != "static") { table, tabs ->
    fun printPage() = println("page shown: ${table.selectedPage} (${(table.layout as BorderLayout).getLayoutComponent(BorderLayout.CENTER).javaClass.simpleName})")
    // All the Swing work below runs on the event thread, and the job waits for it to finish.
    SwingUtilities.invokeAndWait {
      // Every toolbar component must be a button. Buttons are keyed by the texts set in
      // withOutput; if two share a text, the last one is kept.
      val buttons = table.leftToolbar.component.components.map { it as AbstractButton }.associateBy { it.text }
      buttons.forEach { (text, button) -> println("$text: visible=${button.isVisible}") }
      // getValue throws if no button has this text.
      buttons.getValue("Open in new tab").doClick()
      // Every editor open after the click gets its own host tab, and its row count is printed next
      // to the output's.
      for (editor in FileEditorManager.getInstance(table.project).allEditors) {
        tabs.addTab(editor.file!!.name, HostTab(table.project, editor, editor.component))
        println("opened tab '${editor.file!!.name}': ${rows(editor.component as DSTable).size} rows, as the output's ${rows(table).size}")
      }
      // The listener watches the pages added to the table. While the chart loads, a progress bar
      // prints its percentage; when the chart itself is added, the page is printed, Table is
      // clicked and the page is printed again.
      table.addContainerListener(object : ContainerAdapter() {
        override fun componentAdded(e: ContainerEvent) {
          when (val page = e.child) {
            is LoadingPanel -> page.components.filterIsInstance<JProgressBar>().forEach { bar -> bar.addChangeListener { println("chart data loaded: ${bar.value}%") } }
            is LineChartComponent -> SwingUtilities.invokeLater {
              printPage()
              buttons.getValue("Table").doClick()
              printPage()
            }
          }
        }
      })
      // Clicked only after the listener is attached, so the loading panel and the chart are both
      // seen when they are added.
      buttons.getValue("Chart").doClick()
    }
  }
}

private fun openFilterPopup(table: DSTable) {
  // The filter controller stored on the grid is reused, or a new one is created; a null popup
  // shows nothing.
  val controller = table.grid.getUserData(DSFilterController.DS_TABLES_FILTER_CONTROLLER) ?: DSFilterController(table.grid)
  controller.createFiltersPopup()?.showInCenterOf(table)
}

/**
 * Prints the rows shown, opens the filter popup, and prints all rows again each time the model
 * adds rows.
 */
private fun tableFilter(args: List<String>) {
  withOutput(File(args.first()), DSTableDataType.PYTHON, true) { table, _ ->
    fun printRows() = println("rows shown:\n  " + rows(table).joinToString("\n  "))
    SwingUtilities.invokeAndWait {
      // The listener is added before the popup opens, so every row addition after filtering is
      // printed.
      table.grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).addListener(object : GridModel.Listener<GridRow, GridColumn> {
        override fun rowsAdded(rows: ModelIndexSet<GridRow>?) = printRows()
      }, table.grid)
      printRows()
      openFilterPopup(table)
    }
  }
}

private fun tableSettings(args: List<String>) {
  // Both references wrap the same settings instance, so each value set below is what get reads
  // back.
  val compact = ShowCompactStatisticsPropertyReference(DSTablesSettingsState.getInstance())
  val mode = StatisticsPanelsDefaultModeReference(DSTablesSettingsState.getInstance())
  // Unknown names are ignored, and each argument must contain "=". compact takes exactly "true" or
  // "false", and mode must name a StatisticsPanelMode constant.
  for ((name, value) in args.map { it.split('=', limit = 2) }) {
    when (name) {
      "compact" -> compact.set(value.toBooleanStrict())
      "mode" -> mode.set(StatisticsPanelMode.valueOf(value))
    }
  }
  println("show compact statistics panels for small tables: ${compact.get()}")
  println("statistics panels default mode: ${mode.get()}")
}
