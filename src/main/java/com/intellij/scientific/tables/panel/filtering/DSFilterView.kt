/*
 * Holds the Swing content of a filter popup for a table grid, and the filter rows shown in it.
 * createPopUp clears the rows and rebuilds them from the applied filters, or from one blank
 * filter. It then builds a new popup over the same content each time. filters reads the current
 * edits back from the rows. Button behaviour comes from callers through the addOn methods, which
 * only attach listeners. The column list grows as the table reports new columns.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.api.filters.FilterComparisonType
import com.intellij.scientific.tables.api.filters.FilterExpression
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/** The filter popup of a table output: a row per filter, then Add filter, Apply, Delete and Cancel. */
internal class DSFilterView(
  private val grid: DataGrid,
  private var columns: List<GridColumn>,
  private val comparisonTypes: List<FilterComparisonType>,
) : Disposable {
  private val expressions = mutableListOf<DSSingleFilterExpression>()
  private val rowsPanel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
  private val addButton = JButton(DSTableBundle.message("filter.add"))
  private val applyButton = JButton(DSTableBundle.message("filter.apply"))
  private val deleteButton = JButton(DSTableBundle.message("filter.delete"))
  private val cancelButton = JButton(DSTableBundle.message("filter.cancel"))
  private val content = JPanel(BorderLayout()).apply {
    add(rowsPanel, BorderLayout.CENTER)
    add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
      listOf(addButton, applyButton, deleteButton, cancelButton).forEach { add(it) }
    }, BorderLayout.SOUTH)
  }
  /**
   * The last popup made by createPopUp; null until the first one is made.
   */
  private var popup: JBPopup? = null

  val filters: List<FilterExpression.SingleExpression> get() = expressions.map { it.getFilterSingleExpression() }

  /**
   * False before any popup is made, and after the popup has been disposed.
   */
  val isPopupOpened: Boolean get() = popup?.isDisposed == false

  val contentPreferredWidth: Int get() = content.preferredSize.width

  /**
   * Each call adds another listener and keeps the earlier ones, so registering twice runs the
   * action twice.
   */
  fun addOnApplyAction(action: () -> Unit) = applyButton.addActionListener { action() }

  fun addOnDeleteAction(action: () -> Unit) = deleteButton.addActionListener { action() }

  fun addOnCancelAction(action: () -> Unit) = cancelButton.addActionListener { action() }

  fun addOnAddFilterAction(action: () -> Unit) = addButton.addActionListener { action() }

  /** A popup showing [appliedFilters], or one new filter when none is applied. */
  fun createPopUp(appliedFilters: List<FilterExpression.SingleExpression>?): JBPopup {
    clearFilters()
    // A null list adds one blank filter, but an empty list adds no row at all, because the elvis
    // only fires on null.
    appliedFilters?.forEach(::addFilter) ?: addNewFilter()
    return JBPopupFactory.getInstance().createComponentPopupBuilder(content, null).createPopup().also { popup = it }
  }

  /**
   * Uses the first column, the first comparison type and an empty value. If either list is empty,
   * first throws NoSuchElementException.
   */
  fun addNewFilter() = addFilter(FilterExpression.SingleExpression(columns.first().name, comparisonTypes.first(), ""))

  private fun addFilter(filter: FilterExpression.SingleExpression) {
    // The row count before this row is added decides the label: the first row gets the "where"
    // message and later rows get "and".
    val label = JPanel().apply { add(JLabel(DSTableBundle.message(if (expressions.isEmpty()) "filter.where" else "filter.and"))) }
    val expression = DSSingleFilterExpression(grid, columns, comparisonTypes, label, 0, DefaultActionGroup(), PropertyGraph(), filter)
    expressions.add(expression)
    rowsPanel.add(expression.createPanel())
    rowsPanel.revalidate()
    // Resizes an already open popup to fit the new row.
    popup?.pack(true, true)
  }

  fun clearFilters() {
    expressions.clear()
    // Removes the row panels as well, so the view and the expressions list stay in step.
    rowsPanel.removeAll()
  }

  fun columnsAddedToTable(added: List<GridColumn>) {
    // Builds a new list, so only rows added afterwards see the added columns; existing rows keep
    // the list they were built with.
    columns = columns + added
  }

  fun closePopUp() {
    popup?.cancel()
  }

  /**
   * Disposing the view closes any popup it made.
   */
  override fun dispose() = closePopUp()
}
