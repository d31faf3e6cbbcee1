// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

/** Runs [action] as one undoable write command named [commandName]; here, simply runs it. */
suspend fun <T> writeCommandAction(project: Project, commandName: String, action: suspend () -> T): T = action()

@JvmName("projectWriteCommandAction")
suspend fun <T> Project.writeCommandAction(commandName: String, action: suspend () -> T): T = writeCommandAction(this, commandName, action)
