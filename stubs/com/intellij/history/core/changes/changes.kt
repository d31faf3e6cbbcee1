// Stand-in for the host editor: only what this project calls.
package com.intellij.history.core.changes

/** One step of the local history: [change], in the projects with [projectIds] (location hashes), by the action [activityId] (the stand-in knows none). */
class ChangeSet(val projectIds: Set<String>, val activityId: String?, val change: Change)

abstract class Change(val path: String)

class CreateFileChange(path: String) : Change(path)

class ContentChange(path: String, val oldContent: ByteArray, val oldTimestamp: Long) : Change(path)

class RenameChange(path: String, val oldPath: String) : Change(path)
