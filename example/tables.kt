// Jobs of the table output parts (011-012).
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.ModelIndexSet
import com.intellij.database.run.ui.DataAccessType
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.scientific.tables.DSTableDataRetrieverFromDataSourceImpl
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.charts.panel.actions.DSShowChartAction
import com.intellij.scientific.tables.charts.panel.actions.DSShowTableAction
import com.intellij.scientific.tables.editor.DSTableFileEditorProvider
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.actions.DSOpenInNewTabAction
import com.intellij.scientific.tables.panel.actions.DSStaticOutput
import com.intellij.scientific.tables.panel.filtering.DSFilterController
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import com.intellij.scientific.tables.settings.ui.ShowCompactStatisticsPropertyReference
import com.intellij.scientific.tables.settings.ui.StatisticsPanelsDefaultModeReference
import com.jetbrains.python.dataframe.CsvDataFrame
import java.awt.BorderLayout
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.util.concurrent.CountDownLatch
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

fun tablesJobs() = mapOf(
  "table-output" to Job("table-output <file.csv> [kotlin|external|python] [dynamic|static]  (a table output: its actions' visibility, open in new tab, chart page and back)", ::tableOutput),
  "table-filter" to Job("table-filter <file.csv>  (a table output with its filter popup; prints the rows shown after each Apply or Delete)", ::tableFilter),
  "table-settings" to Job("table-settings [compact=true|false] [mode=OFF|COMPACT|DETAILED]  (writes the table settings through their references, prints them read back)", ::tableSettings),
)

/** The host's frame: the project, and the editor of the tab, for the actions inside. */
private class HostTab(val project: Project, val editor: FileEditor?, content: JComponent) : JPanel(BorderLayout()), UiDataProvider {
  init {
    add(content)
  }

  override fun uiDataSnapshot(sink: DataSink) {
    sink[CommonDataKeys.PROJECT] = project
    sink[PlatformCoreDataKeys.FILE_EDITOR] = editor
  }
}

/** Registers what the tables plug-in descriptor declares, opens the CSV as an output in a window and runs [job] in it. */
private fun withOutput(file: File, type: DSTableDataType, dynamic: Boolean, job: (DSTable, JTabbedPane) -> Unit) {
  val project = Project(file.absoluteFile.parent)
  val plugin = Disposer.newDisposable("tables plug-in")
  ActionManager.getInstance().registerAction("DSTableToolbar", DefaultActionGroup(
    DSShowTableAction().apply { templatePresentation.text = "Table" },
    DSShowChartAction().apply { templatePresentation.text = "Chart" },
    DSOpenInNewTabAction().apply { templatePresentation.text = "Open in new tab" },
    DSStaticOutput().apply { templatePresentation.text = "Static output" },
    object : AnAction("Filter") {
      override fun actionPerformed(e: AnActionEvent) = openFilterPopup(e.getData(DS_TABLE_DATA_KEY)!!)
    },
  ))
  FileEditorProvider.EP_NAME.registerExtension(DSTableFileEditorProvider(), plugin)
  val retriever = DSTableDataRetrieverFromDataSourceImpl(CsvDataFrame(file), file.absolutePath, type, dynamic)
  val closed = CountDownLatch(1)
  lateinit var table: DSTable
  val tabs = JTabbedPane()
  SwingUtilities.invokeAndWait {
    table = DSTable(project, retriever, file.nameWithoutExtension)
    tabs.addTab("Output", HostTab(project, null, table))
    JFrame("Table output: ${file.name}").apply {
      contentPane.add(tabs)
      setSize(700, 400)
      defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
      addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) = closed.countDown()
      })
      isVisible = true
    }
  }
  job(table, tabs)
  closed.await()
  Disposer.dispose(plugin)
  Disposer.dispose(project)
}

private fun event(component: JComponent, action: AnAction) =
  AnActionEvent(DataManager.getInstance().getDataContext(component), "example", action.templatePresentation.clone()).also { action.update(it) }

private fun rows(grid: DataGrid) = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).rows.map { row -> row.values.joinToString(",") { it?.toString() ?: "" } }

private fun tableOutput(args: List<String>) {
  val type = when (args.getOrNull(1)) { "kotlin" -> DSTableDataType.KOTLIN_DATAFRAME; "external" -> DSTableDataType.EXTERNAL; else -> DSTableDataType.PYTHON }
  withOutput(File(args.first()), type, args.getOrNull(2) != "static") { table, tabs ->
    SwingUtilities.invokeAndWait {
      val actions = (ActionManager.getInstance().getAction("DSTableToolbar") as DefaultActionGroup).getChildren(null)
      for (action in actions) {
        val e = event(table.grid, action)
        val tooltip = e.presentation.getClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP)?.description?.let { "  tooltip: $it" } ?: ""
        println("${action.templatePresentation.text}: visible=${e.presentation.isVisible} enabled=${e.presentation.isEnabled}$tooltip")
      }
      val open = actions.filterIsInstance<DSOpenInNewTabAction>().single()
      if (event(table.grid, open).presentation.isEnabledAndVisible) open.actionPerformed(event(table.grid, open))
      for (editor in FileEditorManager.getInstance(table.project).allEditors) {
        tabs.addTab(editor.file!!.name, HostTab(table.project, editor, editor.component))
        println("opened tab '${editor.file!!.name}': ${rows((editor.component as DSTable).grid).size} rows, as the output's ${rows(table.grid).size}")
      }
      table.addContainerListener(object : ContainerAdapter() {
        override fun componentAdded(e: ContainerEvent) {
          val bar = (e.child as? JComponent)?.components?.filterIsInstance<JProgressBar>()?.firstOrNull() ?: return
          bar.addChangeListener { println("chart data loaded: ${bar.value}%") }
        }
      })
      actions.filterIsInstance<DSShowChartAction>().single().let { it.actionPerformed(event(table.grid, it)) }
    }
    var page: Any? = null
    while (page == null || page.javaClass.simpleName == "LoadingPanel") {
      Thread.sleep(50)
      SwingUtilities.invokeAndWait { page = (table.layout as BorderLayout).getLayoutComponent(BorderLayout.CENTER) }
    }
    println("page shown: ${table.selectedPage} (${page!!.javaClass.simpleName})")
    SwingUtilities.invokeAndWait {
      val showTable = DSShowTableAction()
      showTable.actionPerformed(event(table, showTable))
      println("page shown: ${table.selectedPage} (${(table.layout as BorderLayout).getLayoutComponent(BorderLayout.CENTER).javaClass.simpleName})")
    }
  }
}

private fun openFilterPopup(table: DSTable) {
  val controller = table.grid.getUserData(DSFilterController.DS_TABLES_FILTER_CONTROLLER) ?: DSFilterController(table.grid)
  controller.createFiltersPopup()?.showInCenterOf(table)
}

private fun tableFilter(args: List<String>) {
  withOutput(File(args.first()), DSTableDataType.PYTHON, true) { table, _ ->
    SwingUtilities.invokeAndWait {
      table.grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).addListener(object : GridModel.Listener<GridRow, GridColumn> {
        override fun columnsAdded(columnsIndexSet: ModelIndexSet<GridColumn>?) {}
        override fun columnsRemoved(columns: ModelIndexSet<GridColumn>?) {}
        override fun rowsAdded(rows: ModelIndexSet<GridRow>?) = println("rows shown:\n  " + rows(table.grid).joinToString("\n  "))
        override fun rowsRemoved(rows: ModelIndexSet<GridRow>?) {}
        override fun cellsUpdated(rows: ModelIndexSet<GridRow>?, columns: ModelIndexSet<GridColumn>?, place: GridRequestSource.RequestPlace?) {}
      }, table.grid)
      println("rows shown:\n  " + rows(table.grid).joinToString("\n  "))
      openFilterPopup(table)
    }
  }
}

private fun tableSettings(args: List<String>) {
  val settings = DSTablesSettingsState.getInstance()
  val compact = ShowCompactStatisticsPropertyReference(settings)
  val mode = StatisticsPanelsDefaultModeReference(settings)
  for ((name, value) in args.map { it.split('=', limit = 2) }) {
    when (name) {
      "compact" -> compact.set(value.toBooleanStrict())
      "mode" -> mode.set(StatisticsPanelMode.valueOf(value))
    }
  }
  println("show compact statistics panels for small tables: ${compact.get()}")
  println("statistics panels default mode: ${mode.get()}")
}
