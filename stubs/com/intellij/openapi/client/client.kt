// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { LOCAL, REMOTE }

/** A participant's session in a project. */
class ClientProjectSession(val clientId: ClientId, val kind: ClientKind)

/** The sessions of the participants in a project: the host's own and the remote ones. */
class ClientSessionsManager {
  val sessions = CopyOnWriteArrayList<ClientProjectSession>()
}

object ClientSessionsUtil {
  @JvmStatic
  fun forEachSession(project: Project, kind: ClientKind, action: (ClientProjectSession) -> Unit) {
    project.service<ClientSessionsManager>().sessions.filter { it.kind == kind }.forEach(action)
  }
}
