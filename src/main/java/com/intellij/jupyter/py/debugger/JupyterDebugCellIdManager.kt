/*
 * Keeps a project-wide, concurrent map from each cell's start position to the name the kernel runs
 * that cell's code under. Lookups work in both directions. An id is made on first request and the
 * map has no removal, so a cell keeps its id while the service lives.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** A cell's name as the file the kernel runs it as. */
data class JupyterDebugCellId(val path: String)

/** Gives each cell, by its start position, the id it is sent to the kernel under, and finds the cell of an id. */
@Service(Service.Level.PROJECT)
class JupyterDebugCellIdManager {
  private val ids = ConcurrentHashMap<JupyterCellSourcePosition, JupyterDebugCellId>()

  /**
   * A new position takes the count of ids so far plus one, so the first cell is "<notebook cell
   * 1>" and the second "<notebook cell 2>". A position already in the map keeps its id.
   */
  fun getCellIdByPosition(position: JupyterCellSourcePosition): JupyterDebugCellId =
    ids.computeIfAbsent(position) { JupyterDebugCellId("<notebook cell ${ids.size + 1}>") }

  fun isCellId(cellId: JupyterDebugCellId): Boolean = ids.containsValue(cellId)

  /**
   * Scans all entries linearly. An unknown id gives null.
   */
  fun getCellPositionByCellId(project: Project, cellId: JupyterDebugCellId): JupyterCellSourcePosition? = ids.entries.find { it.value == cellId }?.key

  /**
   * True when any known cell start lies in the file with this path.
   */
  fun isFileIndexed(path: String): Boolean = ids.keys.any { it.start.file.path == path }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterDebugCellIdManager = project.service()
  }
}
