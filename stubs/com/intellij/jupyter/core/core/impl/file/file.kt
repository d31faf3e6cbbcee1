// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.jupyter.core.core.impl.file

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/** A notebook open in the editor, backed by its [file] (on disk or on a Jupyter server). */
class BackedNotebookVirtualFile private constructor(val file: VirtualFile) : VirtualFile(file.path) {
  val originFile: VirtualFile get() = file
  val notebook: JupyterNotebook get() = JupyterNotebook(file)
  val notebookOrNull: JupyterNotebook? get() = runCatching { notebook }.getOrNull()

  companion object {
    @JvmStatic
    fun takeIfBacked(file: VirtualFile): BackedNotebookVirtualFile? =
      file as? BackedNotebookVirtualFile ?: if (file.extension == "ipynb") BackedNotebookVirtualFile(file) else null

    @JvmStatic
    fun takeBackend(file: VirtualFile): BackedNotebookVirtualFile = takeIfBacked(file) ?: throw IllegalArgumentException("Not a notebook: $file")
  }
}

/** A notebook read from its `.ipynb`; its document holds the cells' sources one after another. */
open class JupyterNotebook(val virtualFile: VirtualFile) {
  private val json = JsonParser.parseString(virtualFile.contentsToByteArray().toString(Charsets.UTF_8)).asJsonObject

  val cells: List<JupyterCell> = json["cells"].asJsonArray.map { it.asJsonObject }.map { c ->
    val source = c["source"].let { s -> if (s.isJsonArray) s.asJsonArray.joinToString("") { it.asString } else s.asString }
    val count = c["execution_count"]?.takeUnless { it.isJsonNull }?.asInt
    val error = c["outputs"]?.asJsonArray?.any { it.asJsonObject["output_type"]?.asString == "error" } == true
    JupyterCell(JupyterCellType.valueOf(c["cell_type"].asString.uppercase()), source, count, error)
  }

  val language: Language = (json.getAsJsonObject("metadata")?.get("kernelspec") as? JsonObject)?.get("language")?.asString
    .let { if (it == null || it == "python") JupyterPyDialect.INSTANCE else Language(it) }

  val cellLines: NotebookCellLines = run {
    var line = 0
    NotebookCellLines(cells.mapIndexed { i, cell ->
      val count = cell.source.lines().size
      NotebookCellLines.Interval(i, NotebookCellLines.CellType.valueOf(cell.type.name), line until line + count).also { line += count }
    })
  }
}
