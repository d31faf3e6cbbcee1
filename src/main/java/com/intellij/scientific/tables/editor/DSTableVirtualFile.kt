package com.intellij.scientific.tables.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource

/** A table output opened as a file of its own, named for its editor tab. */
class DSTableVirtualFile(override val name: String, project: Project, val tableDataRetriever: DSTableDataRetrieverFromDataSource) :
  VirtualFile(name)
