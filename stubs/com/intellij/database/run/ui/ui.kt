// Stand-in for the database plug-in: only what this project calls.
package com.intellij.database.run.ui

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridRequestSource

/**
 * Only DATA_WITH_MUTATIONS here; the database plug-in also has DATABASE_DATA.
 */
enum class DataAccessType { DATA_WITH_MUTATIONS }

class DataGridRequestPlace(grid: DataGrid) : GridRequestSource.RequestPlace
