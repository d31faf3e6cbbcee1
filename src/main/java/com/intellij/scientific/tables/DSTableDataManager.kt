/*
 * Keeps, per project, the data of each shown table output that does not change, keyed by the
 * output's data id in a concurrent map.
 */
package com.intellij.scientific.tables

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * The name shown on a table output's editor tab.
 */
class DSStaticTableData(val editorTabName: String)

/** The static data of the table outputs shown in a project, by data id. */
@Service(Service.Level.PROJECT)
class DSTableDataManager {
  /**
   * Module code fills this map. Looking up an unknown id gives null.
   */
  internal val staticTableData = ConcurrentHashMap<String, DSStaticTableData>()

  fun getStaticTableData(dataId: String): DSStaticTableData? = staticTableData[dataId]

  companion object {
    fun getInstance(project: Project): DSTableDataManager = project.service()
  }
}
