// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.jetbrains.rdserver.fileEditors.EDITOR_CLIENT_ID
import java.util.concurrent.CopyOnWriteArrayList

interface FileEditor : UserDataHolder

/** A place to open in an editor. */
interface FileEditorNavigatable {
  val file: VirtualFile
}

open class OpenFileDescriptor(val project: Project, override val file: VirtualFile) : FileEditorNavigatable

/** Opens files in editors of the current client and records which client opened which file. */
class FileEditorManager(private val project: Project) {
  val opened = CopyOnWriteArrayList<Pair<ClientId, VirtualFile>>()

  fun openFileEditor(descriptor: FileEditorNavigatable, focusEditor: Boolean): List<FileEditor> {
    opened.add(ClientId.current to descriptor.file)
    return listOf(object : UserDataHolderBase(), FileEditor {}.apply { putUserData(EDITOR_CLIENT_ID, ClientId.current) })
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}

class FileEditorManagerEvent(val newFile: VirtualFile?, val newEditor: FileEditor?)

interface FileEditorManagerListener {
  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER = Topic(FileEditorManagerListener::class.java)
  }
}
