// Jobs of the diff-following part.
import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.vcs.following.FollowMeDiffFileEditorListener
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

fun followingJobs() = mapOf(
  "follow-diff" to Job("follow-diff <selecting-client> <diff-name> <follower:leader>…  (who opens the tab a client selects; a .diff name is a diff, host:<client> has the host follow)", ::followDiff),
)

/**
 * Sets up client sessions and follower-to-leader links, lets one client open and select a file,
 * and prints which clients opened it through following.
 */
private fun followDiff(args: List<String>) {
  val project = Project(".")
  // Each "follower:leader" argument becomes two client ids. The split limit keeps any further ":"
  // inside the leader, and each pair must contain at least one ":" for the destructuring below.
  val follows = args.drop(2).map { it.split(':', limit = 2).map(::ClientId) }
  val sessions = project.service<ClientSessionsManager>().sessions
  // Every client mentioned, plus the selecting client and the local client, gets exactly one
  // session. distinct drops repeats, such as a leader who is also the selector.
  for (id in (follows.flatten() + ClientId(args[0]) + ClientId.localId).distinct()) {
    // Only the local id gets a LOCAL session; every other id is REMOTE.
    sessions.add(ClientProjectSession(id, if (id == ClientId.localId) ClientKind.LOCAL else ClientKind.REMOTE))
  }
  // A follower holds a single leader, so a follower listed twice keeps the last pair given.
  follows.forEach { (follower, leader) -> FollowMeManager.getInstance(project).leaders[follower] = leader }
  // The listener is connected with the project as parent, so disposing the project at the end
  // disconnects it. It must be subscribed before the selection event is published.
  project.messageBus.connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, FollowMeDiffFileEditorListener(project))

  // A name ending in ".diff" becomes a diff viewer file; any other name becomes a plain file.
  val file = if (args[1].endsWith(".diff")) DiffViewerVirtualFile(args[1]) else VirtualFile(args[1])
  val manager = FileEditorManager.getInstance(project)
  // The open runs as the selecting client, so the editor belongs to that client; single() expects
  // exactly one editor.
  val editor = ClientId.withClientId(ClientId(args[0])) { manager.openFileEditor(OpenFileDescriptor(project, file), true) }.single()
  // The selection change is published synchronously, so the listener has finished before the
  // opened list is read below.
  project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(FileEditorManagerEvent(file, editor))
  println("${args[0]} selected ${file.name}")
  // The first opened entry is taken as the selecting client's own; each later entry is printed as
  // a client that opened the file.
  manager.opened.drop(1).forEach { (client, opened) -> println("$client opened ${opened.name}") }
  if (manager.opened.size == 1) println("nobody else opened it")
  Disposer.dispose(project)
}
