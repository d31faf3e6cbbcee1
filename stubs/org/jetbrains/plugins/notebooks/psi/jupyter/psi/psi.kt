// Stand-in for the notebook plug-in: only what this project calls.
package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.google.gson.JsonParser
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/** A notebook read from its `.ipynb` file; its document holds the cells' sources one after another. */
class JupyterFile(val project: Project, val virtualFile: VirtualFile) {
  val name: String get() = virtualFile.name

  val cells: List<JupyterCell> = JsonParser.parseString(virtualFile.contentsToByteArray().toString(Charsets.UTF_8))
    .asJsonObject["cells"].asJsonArray.map { it.asJsonObject }.map { c ->
      val source = c["source"].let { s -> if (s.isJsonArray) s.asJsonArray.joinToString("") { it.asString } else s.asString }
      val count = c["execution_count"]?.takeUnless { it.isJsonNull }?.asInt
      val error = c["outputs"]?.asJsonArray?.any { it.asJsonObject["output_type"]?.asString == "error" } == true
      JupyterCell(JupyterCellType.valueOf(c["cell_type"].asString.uppercase()), source, count, error)
    }

  val cellLines: NotebookCellLines = NotebookCellLines(run {
    var line = 0
    cells.mapIndexed { i, cell ->
      val count = cell.source.lines().size
      NotebookCellLines.Interval(i, NotebookCellLines.CellType.valueOf(cell.type.name), line until line + count).also { line += count }
    }
  })
}
