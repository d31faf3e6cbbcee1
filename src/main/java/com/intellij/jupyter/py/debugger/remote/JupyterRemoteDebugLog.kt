/*
 * Holds the shared logger of the remote notebook debugger and the stop reasons it recognizes.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.openapi.diagnostic.logger

object JupyterRemoteDebugLog {
  /**
   * The logger is named after this object, so its messages are grouped under that name.
   */
  val LOG = logger<JupyterRemoteDebugLog>()
}

/** Why the kernel's debugger stopped: the reasons of the debug protocol's `stopped` event. */
enum class StopReason { STEP, BREAKPOINT, EXCEPTION }
