// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.jupyter.core.core.impl.file

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.vfs.VirtualFile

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

/** A notebook read from its `.ipynb`: its language, and its document holding the cells' sources one after another. */
class JupyterNotebook(file: VirtualFile) {
  private val json = JsonParser.parseString(file.contentsToByteArray().toString(Charsets.UTF_8)).asJsonObject
  private val cells = json["cells"].asJsonArray.map { it.asJsonObject }
  private val sources = cells.map { c -> c["source"].let { s -> if (s.isJsonArray) s.asJsonArray.joinToString("") { it.asString } else s.asString } }

  val language: Language = json.getAsJsonObject("metadata")?.let { m ->
    (m["kernelspec"] as? JsonObject)?.get("language") ?: (m["language_info"] as? JsonObject)?.get("name")
  }?.asString.let { if (it == null || it == "python") JupyterPyDialect.INSTANCE else Language(it) }

  val text: String get() = sources.joinToString("\n")

  val cellLines: NotebookCellLines get() {
    var line = 0
    return NotebookCellLines(sources.mapIndexed { i, source ->
      val count = source.lines().size
      val type = NotebookCellLines.CellType.valueOf(cells[i]["cell_type"].asString.uppercase())
      NotebookCellLines.Interval(i, type, line until line + count).also { line += count }
    })
  }
}
