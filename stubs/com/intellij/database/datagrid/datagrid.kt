// Stand-in for the database plug-in: only what this project calls.
package com.intellij.database.datagrid

import com.intellij.database.run.ui.DataAccessType
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.table.AbstractTableModel

class GridColumn(val name: String, val typeName: String)

class GridRow(val values: List<Any?>)

/** Positions in a model's rows or columns. */
class ModelIndexSet<T>(val indices: List<Int>) {
  fun size(): Int = indices.size
}

/** The columns and rows a grid shows; its listeners hear of each change. */
class GridModel<Row, Column> {
  var columns: List<Column> = emptyList()
    private set

  var rows: List<Row> = emptyList()
    private set
  private val listeners = CopyOnWriteArrayList<Listener<Row, Column>>()

  fun addListener(listener: Listener<Row, Column>, parent: Disposable) {
    listeners.add(listener)
    Disposer.register(parent, object : Disposable {
      override fun dispose() {
        listeners.remove(listener)
      }
    })
  }

  fun addColumns(added: List<Column>) {
    columns = columns + added
    val indices = ModelIndexSet<Column>((columns.size - added.size until columns.size).toList())
    listeners.forEach { it.columnsAdded(indices) }
  }

  fun setRows(newRows: List<Row>) {
    rows = newRows
    listeners.forEach { it.rowsAdded(ModelIndexSet(rows.indices.toList())) }
  }

  interface Listener<Row, Column> {
    fun columnsAdded(columnsIndexSet: ModelIndexSet<Column>?) {}
    fun columnsRemoved(columns: ModelIndexSet<Column>?) {}
    fun rowsAdded(rows: ModelIndexSet<Row>?) {}
    fun rowsRemoved(rows: ModelIndexSet<Row>?) {}
    fun cellsUpdated(rows: ModelIndexSet<Row>?, columns: ModelIndexSet<Column>?, place: GridRequestSource.RequestPlace?) {}
  }
}

class GridRequestSource(place: RequestPlace) {
  interface RequestPlace
}

interface GridLoader {
  fun loadFirstPage(source: GridRequestSource)
}

/** Where a grid's data comes from: the model it fills and the loader that fills it. */
interface GridDataHookUp<Row, Column> {
  val dataModel: GridModel<Row, Column>
  val loader: GridLoader
}

interface GridHelper {
  fun getColumnIcon(grid: DataGrid, column: GridColumn, forDisplay: Boolean): Icon? = null

  companion object {
    private val KEY = Key.create<GridHelper>("GridHelper")

    @JvmStatic
    fun get(grid: DataGrid): GridHelper = grid.getUserData(KEY) ?: object : GridHelper {}

    @JvmStatic
    fun set(grid: DataGrid, helper: GridHelper) = grid.putUserData(KEY, helper)
  }
}

/** A data grid: a Swing table over the rows of its hookup's model, refreshed on the event thread as they change. */
class DataGrid(val project: Project, val dataHookup: GridDataHookUp<GridRow, GridColumn>) :
  JPanel(BorderLayout()), Disposable, UserDataHolder by UserDataHolderBase() {
  private val tableModel = object : AbstractTableModel() {
    override fun getRowCount() = dataHookup.dataModel.rows.size
    override fun getColumnCount() = dataHookup.dataModel.columns.size
    override fun getColumnName(column: Int) = dataHookup.dataModel.columns[column].name
    override fun getValueAt(row: Int, column: Int) = dataHookup.dataModel.rows[row].values[column]
  }

  init {
    add(JScrollPane(JTable(tableModel)))
    getDataModel(DataAccessType.DATA_WITH_MUTATIONS).addListener(object : GridModel.Listener<GridRow, GridColumn> {
      override fun rowsAdded(rows: ModelIndexSet<GridRow>?) = SwingUtilities.invokeLater { tableModel.fireTableStructureChanged() }
    }, this)
  }

  /**
   * Ignores accessType and always gives the hookup's one model, where the database plug-in keeps a
   * separate model for each access type.
   */
  fun getDataModel(accessType: DataAccessType): GridModel<GridRow, GridColumn> = dataHookup.dataModel

  override fun dispose() {}
}
