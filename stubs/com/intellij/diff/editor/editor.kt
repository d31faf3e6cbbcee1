// Stand-in for the host editor: only what this project calls.
package com.intellij.diff.editor

import com.intellij.openapi.vfs.VirtualFile

/** The file of a diff tab, named after what it compares. */
class DiffViewerVirtualFile(override val name: String) : VirtualFile(name)
