/*
 * Provides a project service whose injected coroutine scope runs commit authorship export work,
 * and names what started an export.
 */
package com.intellij.code.provenance.core.git.listeners

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** Holds the scope the authorship export of commits runs in, cancelled with the project. */
@Service(Service.Level.PROJECT)
class AuthorshipExportListener(val scope: CoroutineScope) {
  companion object {
    fun getInstance(project: Project): AuthorshipExportListener = project.service()
  }
}

/**
 * triggerName is the lowercase label of an export trigger; commit is the only one.
 */
enum class TriggerType(val triggerName: String) {
  COMMIT("commit")
}
