// Stand-in for the host editor: only what this project calls.
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.util.Key

/** Set by the file editor manager on the editors it opens. */
internal val EDITOR_CLIENT_ID = Key.create<ClientId>("editorClientId")

/** The client that opened [editor]. */
fun getClientIdByFileEditor(editor: FileEditor): ClientId = editor.getUserData(EDITOR_CLIENT_ID) ?: ClientId.localId
