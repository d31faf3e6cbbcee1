// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import javax.swing.SwingUtilities

class Application : ComponentManager() {
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

/** Runs [action] at once: the stand-in has no read lock. */
suspend fun <T> readAction(action: () -> T): T = action()

/** The Swing event dispatch thread. */
val Dispatchers.EDT: CoroutineContext get() = Executor(SwingUtilities::invokeLater).asCoroutineDispatcher()

fun interface ThrowableComputable<T, E : Throwable> {
  fun compute(): T
}

object ReadAction {
  /** Runs [action] at once: the stand-in has no read lock. */
  @JvmStatic
  fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()
}
