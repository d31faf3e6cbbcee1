// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

/** Run by the host once a project is open. */
interface ProjectActivity {
  suspend fun execute(project: Project)
}
