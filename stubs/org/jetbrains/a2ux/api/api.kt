// Stand-in for the AI assistant plug-in: only what this project calls.
package org.jetbrains.a2ux.api

enum class StepStatus { IN_PROGRESS, COMPLETED }

interface FileContent

class TextFileContent(val text: String) : FileContent

/** A file an agent's step changed: its path after the step, relative to the project, and its content before. */
class FileChange(val afterRelativePath: String?, val beforeContent: FileContent?)

class FileChangesBlockUpdatedEvent(val status: StepStatus, val changes: List<FileChange>)
