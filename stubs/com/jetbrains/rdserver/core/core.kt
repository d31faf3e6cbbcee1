// Stand-in for the host editor: only what this project calls.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession

/** The protocol a remote session talks over. */
class ProtocolModel

/**
 * Builds a new, empty model on every read, unlike the host, which gives each session one protocol
 * model.
 */
val ClientProjectSession.protocolModel: ProtocolModel get() = ProtocolModel()
