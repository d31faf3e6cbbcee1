// Stand-in for the Python plug-in: only what this project calls.
package com.jetbrains.python.run

import com.intellij.execution.ExecutionException
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket

abstract class PythonCommandLineState {
  companion object {
    /** A socket on a free port of this machine's loopback address, for a debugger to connect to. */
    @JvmStatic
    @Throws(ExecutionException::class)
    fun createServerSocket(): ServerSocket =
      try {
        ServerSocket(0, 0, InetAddress.getLoopbackAddress())
      }
      catch (e: IOException) {
        throw ExecutionException("Failed to find free socket port", e)
      }
  }
}
