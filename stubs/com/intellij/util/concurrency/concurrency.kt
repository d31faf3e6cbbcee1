// Stand-in for the host editor: only what this project calls.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val executor = Executors.newCachedThreadPool { Thread(it, "app pooled thread").apply { isDaemon = true } }

  @JvmStatic
  fun getAppExecutorService(): ExecutorService = executor
}

object ThreadingAssertions {
  /** The stand-in has no read lock, so any thread may read. */
  @JvmStatic
  fun assertReadAccess() {}
}
