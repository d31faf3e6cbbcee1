// Stand-in for the host editor: only what this project calls.
package com.jetbrains.rd.ide.model.diffViewer

import com.intellij.openapi.util.Key
import com.jetbrains.rdserver.core.ProtocolModel

/** The diff viewers shown to a remote client. */
class DiffViewersModel

private val DIFF_VIEWERS_MODEL = Key.create<DiffViewersModel>("diffViewersModel")

val ProtocolModel.diffViewersModel: DiffViewersModel
  get() = synchronized(this) { getUserData(DIFF_VIEWERS_MODEL) ?: DiffViewersModel().also { putUserData(DIFF_VIEWERS_MODEL, it) } }
