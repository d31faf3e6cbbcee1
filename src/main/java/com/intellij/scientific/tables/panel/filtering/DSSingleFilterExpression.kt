/*
 * Builds one editable filter row for a data grid: a column chooser, a condition chooser whose
 * choices depend on the chosen column's type, a value editor with a quote toggle, and a toolbar
 * from the given action group. Every control is bound to graph properties inside filter, so
 * getFilterSingleExpression returns whatever the user last chose. Changing the column rebuilds the
 * condition combobox in a placeholder and shows or hides the quote toolbar. A null-related
 * condition disables the value editor through isEnterValueTextFieldEnabled. Editor edits flow
 * through onDocumentChanged into filter.filterValue and the quote flag. createPanel must run
 * first, because the editor and quote toolbar only exist after it.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridHelper
import com.intellij.ide.ui.laf.darcula.DarculaUIUtil
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.util.text.StringUtilRt
import com.intellij.scientific.tables.api.filters.FilterComparisonType
import com.intellij.scientific.tables.api.filters.FilterExpression
import com.intellij.scientific.tables.panel.DSGridHelper
import com.intellij.scientific.tables.panel.filtering.utils.FilterSingleExpressionGraphProperty
import com.intellij.scientific.tables.panel.filtering.utils.FilterValueEditorTextField
import com.intellij.scientific.tables.panel.filtering.utils.WrapWithQuotesAction
import com.intellij.ui.EditorTextField
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.IntelliJSpacingConfiguration
import com.intellij.ui.dsl.builder.Placeholder
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.util.Locale
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.border.CompoundBorder

/**
 * firstPanel is placed at the start of the row, after a resizable empty label, with
 * firstPanelLeftGap as its left inset; actionGroup supplies the toolbar at the row's right end.
 */
class DSSingleFilterExpression(
  private val grid: DataGrid,
  private val columns: List<GridColumn>,
  private val comparisonTypes: List<FilterComparisonType>,
  private val firstPanel: JPanel,
  private val firstPanelLeftGap: Int,
  actionGroup: ActionGroup,
  propertyGraph: PropertyGraph,
  initialSingleExpression: FilterExpression.SingleExpression,
) {

  /**
   * Null when the grid's helper is not a DSGridHelper; column types then resolve to null and the
   * full comparisonTypes list is offered.
   */
  private val gridHelper = GridHelper.get(grid) as? DSGridHelper
  private val filter = FilterSingleExpressionGraphProperty.fromFilterSingleExpression(initialSingleExpression, propertyGraph)
  private val toolbar = createMainToolbar(actionGroup)

  private val valueFieldPanel = ValueFieldPanel()

  private val isEnterValueTextFieldEnabled: GraphProperty<Boolean>
  private val isWrapperWithQuotesSelected: GraphProperty<Boolean>

  private lateinit var conditionsPlaceholder: Placeholder

  init {
    // The initial value comes from the condition already loaded from initialSingleExpression;
    // dependsOn recomputes it whenever filter.condition changes.
    isEnterValueTextFieldEnabled = propertyGraph.property(isNotNullRelatedFilterCondition())
    isWrapperWithQuotesSelected = propertyGraph.property(false)
    isEnterValueTextFieldEnabled.dependsOn(filter.condition, ::isNotNullRelatedFilterCondition)

    // A null-related condition takes no value, so any value that came with the initial expression
    // is cleared and not returned by getFilterSingleExpression.
    if (isEnterValueTextFieldEnabled.get() == false) {
      filter.filterValue.set("")
    }
  }

  fun getFilterSingleExpression(): FilterExpression.SingleExpression {
    return filter.toFilterSingleExpression()
  }

  fun createPanel(): DialogPanel = panel {
    // If no column has this name, a null column is passed on to getColumnPythonType.
    fun Row.onColumnNameChange(newColumnName: String) {
      val newSelectedColumn = columns.find { column -> column.name == newColumnName }
      val newSelectedColumnType = gridHelper?.getColumnPythonType(newSelectedColumn)
      // A fresh combobox replaces the old one in the placeholder and is bound to the same
      // filter.condition. The Row receiver is needed because comboBox is a Row builder.
      conditionsPlaceholder.component = createComboboxWithConditionsBasedOnColumnType(
        newSelectedColumnType
      )

      // Without a DSGridHelper this is false, so the quote toolbar is hidden after any column
      // change.
      val isQuotesToolbarVisible = gridHelper?.isColumnWithPossibleStringPythonType(newSelectedColumnType) ?: false
      valueFieldPanel.setQuotesToolbarVisible(isQuotesToolbarVisible)
    }

    fun createColumnRenderer(
      gridHelper: GridHelper,
    ): ListCellRenderer<String?> = listCellRenderer("") {
      // Names with no matching column are drawn as plain text without an icon.
      val selectedColumn = columns.find { column -> column.name == value }
      if (selectedColumn == null) {
        text(value)
      } else {
        val icon = gridHelper.getColumnIcon(grid, selectedColumn, true)
        if (icon != null) {
          icon(icon)
        }
        text(value)
      }
    }

    row {
      label("")
        .resizableColumn()
      cell(firstPanel).customize(
        UnscaledGaps(
          top = 0,
          left = firstPanelLeftGap,
          bottom = 0,
          right = IntelliJSpacingConfiguration().horizontalSmallGap
        )
      )
        .gap(RightGap.SMALL)
        .align(AlignX.LEFT)

      // column name combobox
      run {
        // This shadows the class field with the uncast helper, so column icons still render when
        // the helper is not a DSGridHelper.
        val gridHelper = GridHelper.get(grid)

        val columnNames = columns.map { column ->
          column.name
        }
        comboBox(
          items = columnNames,
          renderer = createColumnRenderer(gridHelper)
        ).bindItem(filter.columnName)
          .gap(RightGap.SMALL)
          .align(AlignX.RIGHT)
          .columns(10)
          .onChanged { event -> onColumnNameChange(event.item) }
          .applyToComponent {
            selectedItem = filter.columnName
          }
      }


      // filter conditions combobox
      conditionsPlaceholder = placeholder()
      // The first combobox uses the type of the column held in filter.columnName at build time;
      // later ones come from onColumnNameChange.
      conditionsPlaceholder.component = createComboboxWithConditionsBasedOnColumnType(
        gridHelper?.getColumnPythonType(columns.find { column -> column.name == filter.columnName.get() })
      )

      // filter value
      cell(valueFieldPanel.createPanel())
        .also {
          // afterChange only reports later changes, so the current state is applied here once.
          valueFieldPanel.setEditorEnabled(isEnterValueTextFieldEnabled.get())
          isEnterValueTextFieldEnabled.afterChange {
            valueFieldPanel.setEditorEnabled(it)
          }
        }
        .gap(RightGap.SMALL)
        .align(AlignX.RIGHT)

      // filter actions toolbar
      cell(toolbar.component).gap(RightGap.SMALL).align(AlignX.RIGHT)
    }
  }.also { dialogPanel -> toolbar.setTargetComponent(dialogPanel) }

  /**
   * The toolbar's target component is set to the finished DialogPanel in createPanel's also block.
   */
  fun createMainToolbar(actionGroup: ActionGroup): ActionToolbar {
    return ActionManager.getInstance()
      .createActionToolbar("DSSingleFilterPanelToolbar", actionGroup, true)
      .apply {
        component.border = JBUI.Borders.empty()
      }
  }

  private fun Row.createComboboxWithConditionsBasedOnColumnType(
    columnType: String?,
  ): ComboBox<FilterComparisonType> {
    // The helper may narrow comparisonTypes for the given type; with no DSGridHelper every
    // comparison type is offered.
    return (gridHelper?.getFilterComparisonTypeBasedOnColumnType(columnType, comparisonTypes) ?: comparisonTypes).let { items ->
      comboBox(items, SimpleListCellRenderer.create("", FilterComparisonType::displayName))
        .bindItem(filter.condition)
        .gap(RightGap.SMALL)
        .columns(8)
        .align(AlignX.RIGHT)
        .applyToComponent {
          selectedItem = filter.condition
        }
        .component
    }
  }

  /**
   * True when the condition needs a value, that is, it is none of the four None/NaN checks.
   */
  private fun isNotNullRelatedFilterCondition(): Boolean {
    return filter.condition.get() !in NULL_RELATED_FILTER_CONDITIONS
  }

  internal fun onDocumentChanged(event: DocumentEvent) {
    val newText = event.document.text
    // The quote toggle follows the text, so typing "abc" with its surrounding double quotes marks
    // it selected, and abc alone clears it.
    isWrapperWithQuotesSelected.set(StringUtilRt.isQuotedString(newText))

    filter.filterValue.set(newText)
  }

  internal fun isQuoteSelected() = isWrapperWithQuotesSelected.get()

  /**
   * Called by WrapWithQuotesAction; setting the text fires the document listener, so abc becomes
   * "abc" in both the editor and filter.filterValue.
   */
  internal fun onQuoteSelected() {
    valueFieldPanel.text = StringUtil.wrapWithDoubleQuote(valueFieldPanel.text)
  }

  /**
   * Reverses onQuoteSelected through the same listener path, turning "abc" back into abc.
   */
  internal fun onUnquoteSelected() {
    valueFieldPanel.text = StringUtil.unquoteString(valueFieldPanel.text)
  }

  /**
   * Holds the editor and quote toolbar made by createPanel; until then the setters do nothing and
   * text reads as an empty string.
   */
  private inner class ValueFieldPanel {
    private var currentEditor: EditorTextField? = null
    private var quotesToolbar: ActionToolbar? = null

    fun setEditorEnabled(enabled: Boolean) {
      currentEditor?.isEnabled = enabled
    }

    fun setQuotesToolbarVisible(visible: Boolean) {
      quotesToolbar?.component?.isVisible = visible
    }

    var text: String
      get() = currentEditor?.document?.text ?: ""
      /**
       * Writes go through the editor's document, so they trigger onDocumentChanged just like
       * typing.
       */
      @RequiresEdt set(value) = currentEditor?.document?.setText(value) ?: Unit

    fun createPanel(): JPanel {
      return BorderLayoutPanel().apply {
        // The reference is kept so that setEditorEnabled and text can reach this editor later.
        val editorTextField = createEditor().also { currentEditor = it }
        quotesToolbar = createQuotesToolbar(parent = this).also {
          it.setTargetComponent(this)
        }

        addToLeft(editorTextField)

        quotesToolbar?.component?.let { toolbar ->
          addToRight(toolbar)
        }

        // hack to make editor have same style as TextField
        val borderWithInsets = CompoundBorder(
          JBTextField().border, JBUI.Borders.empty(2)
        )
        // Gives the editor panel the text field's focus outline, paired with the text field border
        // set below.
        putClientProperty("JComponent.outline", DarculaUIUtil.Outline.focus)
        border = borderWithInsets
      }
    }

    private fun createEditor(): FilterValueEditorTextField {
      // The document starts from the current filter value, which init may already have cleared for
      // null-related conditions.
      val document = EditorFactory.getInstance().createDocument(filter.filterValue.get())
      return FilterValueEditorTextField(document, grid.project).apply {
        addDocumentListener(object : DocumentListener {
          override fun documentChanged(event: DocumentEvent) {
            onDocumentChanged(event)
          }
        })
      }
    }

    /**
     * The action reads the quote state from the outer class and toggles it through onQuoteSelected
     * and onUnquoteSelected.
     */
    private fun createQuotesToolbar(parent: BorderLayoutPanel): ActionToolbar =
      DefaultActionGroup(
        WrapWithQuotesAction(
          parent,
          this@DSSingleFilterExpression::isQuoteSelected,
          this@DSSingleFilterExpression::onQuoteSelected,
          this@DSSingleFilterExpression::onUnquoteSelected,
        )
      ).let { group ->
        ActionManager.getInstance()
          .createActionToolbar(
            "DSFilterValuePanelToolbar",
            group,
            true
          ).apply {
            // The text-field background and empty border let the toolbar sit inside the editor's
            // shared border.
            component.background = UIUtil.getTextFieldBackground()
            component.border = JBUI.Borders.empty()
          }
      }

  }

  companion object {
    /**
     * Conditions that test for None or NaN, for which the value editor is disabled.
     */
    private val NULL_RELATED_FILTER_CONDITIONS = listOf(
      FilterComparisonType.IS_NONE,
      FilterComparisonType.IS_NOT_NONE,
      FilterComparisonType.IS_NAN,
      FilterComparisonType.IS_NOT_NAN,
    )

    /**
     * Case-insensitive: "String", "object" or "UTF8" give true, while "int64", a null type or a
     * null helper give false.
     */
    private fun DSGridHelper?.isColumnWithPossibleStringPythonType(type: String?): Boolean {
      if (this == null) return false
      val typeName = type?.lowercase(Locale.ROOT) ?: return false
      return typeName in setOf("string", "object", "utf8")
    }
  }

}
