// Stand-in for the host editor: only what this project calls.
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rdserver.core.ProtocolModel

/** The diff viewers shown to a remote client. */
class DiffViewersModel

/**
 * Builds a new, empty model on every read, unlike the host, where the extension is one instance
 * kept per protocol model.
 */
val ProtocolModel.diffViewersModel: DiffViewersModel get() = DiffViewersModel()
