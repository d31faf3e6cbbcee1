/*
 * Checks that selecting a diff viewer file makes every client that directly follows the selecting
 * client open the same file, and that nothing opens otherwise. The select helper builds a project
 * with remote sessions a to d plus the local host, and records each follower-to-leader pair in
 * FollowMeManager. It then subscribes the listener, opens the file as the selecting client and
 * clears the open log. Finally it publishes selectionChanged and returns the clients whose opens
 * the listener triggered.
 */
package com.intellij.cwm.vcs.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FollowMeDiffFileEditorListenerTest {
  /** Who opened the file [selecting] selects, given `follower to leader` pairs among a, b, c, d and the host. */
  private fun select(selecting: String, file: VirtualFile, vararg follows: Pair<String, String>): List<String> {
    val project = Project(".")
    project.service<ClientSessionsManager>().sessions.addAll(listOf("a", "b", "c", "d").map { ClientProjectSession(ClientId(it), ClientKind.REMOTE) })
    project.service<ClientSessionsManager>().sessions.add(ClientProjectSession(ClientId.localId, ClientKind.LOCAL))
    follows.forEach { (f, l) -> FollowMeManager.getInstance(project).leaders[ClientId(f)] = ClientId(l) }
    project.messageBus.connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, FollowMeDiffFileEditorListener(project))
    val manager = FileEditorManager.getInstance(project)
    val editor = ClientId.withClientId(ClientId(selecting)) { manager.openFileEditor(OpenFileDescriptor(project, file), true) }.single()
    // Dropping the selecting client's own open leaves only the opens caused by the selection
    // event, so the selector never shows up in the result.
    manager.opened.clear()
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(FileEditorManagerEvent(file, editor))
    Disposer.dispose(project)
    // Every recorded open must be the very file that was selected; only the client ids are
    // returned.
    return manager.opened.map { (client, opened) -> assertEquals(file, opened); client.value }
  }

  @Test
  fun followersAndFollowingHostOpenTheSelectedDiff() {
    val diff = DiffViewerVirtualFile("x.diff")
    // b, c and the host follow a directly, so they open the diff. d follows only b, so it is left
    // out, and a's pair with itself adds nothing. Sorting removes any dependence on the order in
    // which the opens happen.
    assertEquals(listOf("b", "c", "host"), select("a", diff, "b" to "a", "c" to "a", "d" to "b", "host" to "a", "a" to "a").sorted())
  }

  @Test
  fun othersOpenNothing() {
    // The first call has no follower of a. The second has followers, but the file is a plain text
    // file, not a diff viewer file.
    assertEquals(listOf<String>(), select("a", DiffViewerVirtualFile("x.diff"), "d" to "b", "host" to "b"))
    assertEquals(listOf<String>(), select("a", VirtualFile("x.txt"), "b" to "a", "host" to "a"))
  }
}
