// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.vcs.checkin

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vcs.CheckinProjectPanel
import com.intellij.openapi.vcs.changes.CommitContext

abstract class CheckinHandler {
  open fun checkinSuccessful() {}
}

abstract class CheckinHandlerFactory {
  abstract fun createHandler(panel: CheckinProjectPanel, commitContext: CommitContext): CheckinHandler

  companion object {
    val EP_NAME = ExtensionPointName<CheckinHandlerFactory>("com.intellij.checkinHandlerFactory")
  }
}
