// Stand-in for the host editor: only what this project calls.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase

/** The protocol a remote session talks over; its models are created on first use. */
class ProtocolModel : UserDataHolderBase()

private val PROTOCOL_MODEL = Key.create<ProtocolModel>("protocolModel")

val ClientProjectSession.protocolModel: ProtocolModel
  get() = synchronized(this) { getUserData(PROTOCOL_MODEL) ?: ProtocolModel().also { putUserData(PROTOCOL_MODEL, it) } }
