/*
 * Verifies the Jupyter structure view on a six-cell notebook written to a temporary folder and
 * parsed into a JupyterFile. The builder creates a model whose root children are cell elements,
 * and one SortingOptionsState per project decides their order. The order helper sets that state
 * first and only then builds a fresh model, because the state is read when the model is built. It
 * returns each child's cell ordinal, which is the cell's index in the file.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.jupyter.core.jupyter.structure.builder.JupyterStructureViewBuilder
import com.intellij.jupyter.core.jupyter.structure.elements.JupyterStructureViewCellElement
import com.intellij.jupyter.core.jupyter.structure.model.JupyterStructureViewModel
import com.intellij.jupyter.core.jupyter.structure.sorting.JupyterStructureSortingOptionsState
import com.intellij.jupyter.core.jupyter.structure.sorting.JupyterStructureSortingOptionsState.SortBy
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class JupyterStructureViewBuilderTest {
  @TempDir
  lateinit var dir: File

  /** Cells: markdown, run 3rd, never run, failed 7th, run 5th, never run. */
  private fun notebook(): JupyterFile {
    // Cell i gets execution count n, where "null" means never run. Cell 3 alone carries an error
    // output, which marks it as failed. Every source starts with "c<i>" followed by a second line,
    // "more".
    val cells = listOf("null", "3", "null", "7", "5", "null").mapIndexed { i, n ->
      val outputs = if (i == 3) """{"output_type":"error"}""" else ""
      """{"cell_type":"${if (i == 0) "markdown" else "code"}","execution_count":$n,"outputs":[$outputs],"source":["c$i\n","more"]}"""
    }
    val file = File(dir, "n.ipynb").apply { writeText("""{"cells":[${cells.joinToString(",")}]}""") }
    return JupyterFile(Project(dir.path), VirtualFile(file.path))
  }

  private fun order(file: JupyterFile, sortBy: SortBy, errors: Boolean, notExecuted: Boolean): List<Int> {
    JupyterStructureSortingOptionsState.getInstance(file.project).let {
      it.sortBy = sortBy
      it.areErrorsAndDeclinedOnTop = errors
      it.areNonExecutedOnTop = notExecuted
    }
    val model = JupyterStructureViewBuilder(file).createStructureViewModel(null)
    return model.root.children.map { (it as JupyterStructureViewCellElement).interval.ordinal }
  }

  @Test
  fun `structure view lists the cells by their first line and selects a cell`() {
    val file = notebook()
    val editor = EditorImpl(DocumentImpl(""))
    val builder = JupyterStructureViewBuilder(file)
    val model = builder.createStructureViewModel(editor)
    // Building the model with an editor stores the model in that editor's user data under the
    // structure model key.
    assertSame(model, editor.getUserData(JupyterStructureViewModel.JUPYTER_STRUCTURE_MODEL_KEY))
    val tree = (builder.createStructureView(null, file.project, model) as JupyterStructureViewComponent).tree
    // Each row shows only the first source line, so "more" never appears.
    assertEquals((0..5).map { "c$it" }, (0 until tree.rowCount).map { tree.getPathForRow(it).lastPathComponent.toString() })
    // Selecting the interval of cell 3 through the model's selection manager must move the tree
    // selection to row c3.
    model.selectionManager.selectCell(file.cellLines.intervals[3])
    assertEquals("c3", tree.selectionPath.lastPathComponent.toString())
  }

  @Test
  fun `sorting rules`() {
    val file = notebook()
    // Execution order first lists the cells without a count (0, 2 and 5) in file order, then the
    // run cells by count, highest first: 3 (7), 4 (5), 1 (3).
    assertEquals(listOf(0, 2, 5, 3, 4, 1), order(file, SortBy.EXECUTION_ORDER, errors = false, notExecuted = false))
    // With errors on top, the failed cell 3 moves first and the rest keep file order.
    assertEquals(listOf(3, 0, 1, 2, 4, 5), order(file, SortBy.CELLS_ORDER, errors = true, notExecuted = false))
    // Never-run code cells 2 and 5 move to the top. Markdown cell 0 is not treated as non-executed
    // and follows them.
    assertEquals(listOf(2, 5, 0, 3, 4, 1), order(file, SortBy.EXECUTION_ORDER, errors = false, notExecuted = true))
    // Both flags put the failed cell first, then the never-run code cells, then the rest in
    // execution order.
    assertEquals(listOf(3, 2, 5, 0, 4, 1), order(file, SortBy.EXECUTION_ORDER, errors = true, notExecuted = true))
  }
}
