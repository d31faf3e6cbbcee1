// Jobs of the notebook structure part.
import com.intellij.jupyter.core.jupyter.structure.builder.JupyterStructureViewBuilder
import com.intellij.jupyter.core.jupyter.structure.elements.JupyterStructureViewCellElement
import com.intellij.jupyter.core.jupyter.structure.sorting.JupyterStructureSortingOptionsState
import com.intellij.jupyter.core.jupyter.structure.sorting.JupyterStructureSortingOptionsState.SortBy
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile
import java.io.File

fun structureJobs() = mapOf(
  "notebook-structure" to Job("notebook-structure <file.ipynb> [cells|execution] [errors] [not-executed]  (the notebook's structure view, sorted as given)", ::notebookStructure),
)

/**
 * Applies the sorting options named in the arguments, builds the notebook's structure view, and
 * prints one line per top-level element. It then shows the view until its window is closed.
 */
private fun notebookStructure(args: List<String>) {
  val path = File(args.first()).absoluteFile
  val project = Project(path.parent)
  // The options are set on the project's state before the model is created. Flags are matched
  // anywhere in the arguments, including the file argument itself.
  JupyterStructureSortingOptionsState.getInstance(project).apply {
    sortBy = if ("execution" in args) SortBy.EXECUTION_ORDER else SortBy.CELLS_ORDER
    areErrorsAndDeclinedOnTop = "errors" in args
    areNonExecutedOnTop = "not-executed" in args
  }
  val file = JupyterFile(project, LocalFileSystem.getInstance().findFileByPath(path.path)!!)
  val builder = JupyterStructureViewBuilder(file)
  // The editor's document joins the cell sources with newlines.
  val model = builder.createStructureViewModel(EditorImpl(DocumentImpl(file.cells.joinToString("\n") { it.source })))
  val view = builder.createStructureView(null, project, model)
  // Every root child must be a cell element, or the cast throws. Elements are printed in the
  // model's order, which the options above can make differ from the file's order.
  for (element in model.root.children.map { it as JupyterStructureViewCellElement }) {
    // The ordinal indexes the file's cells, so each line shows that cell's type, its execution
    // count (blank when never run), its status and its label.
    val ordinal = element.interval.ordinal
    val cell = file.cells[ordinal]
    println("$ordinal\t${cell.type}\t[${cell.executionCount ?: " "}]\t${model.getCellStatus(ordinal)}\t${element.presentation.presentableText}")
  }
  // The first cell is selected before the window is shown; a notebook with no cells makes first()
  // throw.
  model.selectionManager.selectCell(file.cellLines.intervals.first())
  showUntilClosed("Structure: ${file.name}", view.component, 400, 300)
  // Reached only after the window is closed, because showUntilClosed blocks until then.
  Disposer.dispose(project)
}
