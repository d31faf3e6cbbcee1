/*
 * Mirrors the selection of a diff viewer tab to whoever follows that tab's owner. When the owner's
 * selection changes, the listener finds the editor's client id and then walks every remote
 * session: each follower opens the same diff, and the host opens it too if it follows the owner.
 */
package com.intellij.cwm.vcs.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.platform.vcs.backend.split.diff.createDiffNavigatable
import com.jetbrains.rd.ide.model.diffViewer.diffViewersModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.fileEditors.getClientIdByFileEditor

internal class FollowMeDiffFileEditorListener(private val project: Project) : FileEditorManagerListener {
  override fun selectionChanged(event: FileEditorManagerEvent) {
    val file = event.newFile as? DiffViewerVirtualFile ?: return
    // The new editor is assumed present, since the new file is already known to be a diff file.
    val newEditor = event.newEditor!!
    val editorClientId = getClientIdByFileEditor(newEditor)

    ClientSessionsUtil.forEachSession(project, ClientKind.REMOTE) {
      // Makes sure the diff viewers model exists for this session.
      it.protocolModel.diffViewersModel
      val clientId = it.clientId
      // This skips the owner's own session, so a client never reopens its own editor.
      if (editorClientId != clientId && FollowMeManager.getInstance(project).isFollowing(clientId, editorClientId)) {
        // If no diff navigatable can be built, this falls back to opening the file itself.
        val navigatable = createDiffNavigatable(project, file, newEditor) ?: OpenFileDescriptor(project, file)
        // Running under the follower's client id makes the editor open in that session.
        ClientId.withClientId(clientId) { FileEditorManager.getInstance(project).openFileEditor(navigatable, true) }
      }

      // The host case matches only the session that owns the editor.
      if (editorClientId == clientId && FollowMeManager.getInstance(project).isHostFollowingClient(clientId)) {
        val navigatable = createDiffNavigatable(project, file, newEditor) ?: OpenFileDescriptor(project, file)
        // An explicit local id makes the editor open for the host rather than the remote client.
        ClientId.withExplicitClientId(ClientId.localId) {
          FileEditorManager.getInstance(project).openFileEditor(navigatable, true)
        }
      }
    }
  }
}
