// Stand-in for the host editor: only what this project calls.
package com.intellij.history.core

import com.intellij.history.core.changes.Change
import com.intellij.history.core.changes.ChangeSet
import com.intellij.history.core.changes.RenameChange
import com.intellij.openapi.project.ProjectManager
import java.util.concurrent.CopyOnWriteArrayList

fun interface ChangeProcessor {
  fun process(changeSet: ChangeSet, change: Change, changePath: String)
}

/** The local history in memory, oldest first: what the stand-in file system did to files of the open projects. */
class LocalHistoryFacade {
  internal val changeSets = CopyOnWriteArrayList<ChangeSet>()

  fun record(change: Change) {
    val projects = ProjectManager.getInstance().openProjects.filter { change.path.startsWith(it.basePath + "/") }
    if (projects.isNotEmpty()) changeSets += ChangeSet(projects.map { it.locationHash }.toSet(), null, change)
  }
}

/** Hands [processor] each change of the file at [path], newest first, following its renames back to its former paths. */
fun LocalHistoryFacade.collectChanges(path: String, processor: ChangeProcessor) {
  var current = path
  for (changeSet in changeSets.reversed()) {
    val change = changeSet.change
    if (change.path != current) continue
    processor.process(changeSet, change, current)
    if (change is RenameChange) current = change.oldPath
  }
}
