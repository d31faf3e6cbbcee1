// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.jetbrains.rdserver.fileEditors.EDITOR_CLIENT_ID
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

interface FileEditor : UserDataHolder {
  /**
   * A new empty panel on each read unless overridden; in the platform every editor supplies its
   * own component.
   */
  val component: JComponent get() = JPanel()
  val file: VirtualFile? get() = null
}

/** Makes the editors of the files it accepts; registered as `com.intellij.fileEditorProvider`. */
interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean

  fun createEditor(project: Project, file: VirtualFile): FileEditor

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")
  }
}

/** A place to open in an editor. */
interface FileEditorNavigatable {
  val file: VirtualFile
}

open class OpenFileDescriptor(val project: Project, override val file: VirtualFile) : FileEditorNavigatable

/** Opens files in editors of the current client and records which client opened which file. */
class FileEditorManager(private val project: Project) {
  val opened = CopyOnWriteArrayList<Pair<ClientId, VirtualFile>>()
  private val editors = CopyOnWriteArrayList<FileEditor>()

  /** The editor tabs opened through [openEditor]. */
  val allEditors: Array<FileEditor> get() = editors.toTypedArray()

  /**
   * Records the opening and returns a bare editor tagged with the client, asking no provider and
   * adding nothing to allEditors; the platform opens the file in the editors of the providers that
   * accept it.
   */
  fun openFileEditor(descriptor: FileEditorNavigatable, focusEditor: Boolean): List<FileEditor> {
    opened.add(ClientId.current to descriptor.file)
    return listOf(object : UserDataHolderBase(), FileEditor {}.apply { putUserData(EDITOR_CLIENT_ID, ClientId.current) })
  }

  /** Opens a tab with the editor of each registered provider that accepts the file. */
  fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> {
    val opened = FileEditorProvider.EP_NAME.extensionList.filter { it.accept(project, descriptor.file) }.map { it.createEditor(project, descriptor.file) }
    editors.addAll(opened)
    return opened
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

/** The documents of files, each read from its file on request. */
class FileDocumentManager private constructor() {
  fun getDocument(file: VirtualFile): Document? =
    if (file.isValid && !file.isDirectory) DocumentImpl(String(file.contentsToByteArray(), file.charset)) else null

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}
