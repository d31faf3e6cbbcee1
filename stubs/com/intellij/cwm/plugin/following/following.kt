// Stand-in for the shared-editing plug-in: only what this project calls.
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** Who follows whom: each follower's leader; the host follows as [ClientId.localId]. */
class FollowMeManager {
  val leaders = ConcurrentHashMap<ClientId, ClientId>()

  fun isFollowing(follower: ClientId, leader: ClientId): Boolean = leaders[follower] == leader

  fun isHostFollowingClient(client: ClientId): Boolean = isFollowing(ClientId.localId, client)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
