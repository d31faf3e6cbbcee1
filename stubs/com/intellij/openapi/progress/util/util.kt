// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.progress.util

open class ProgressIndicatorBase {
  /**
   * Ignores the fraction, where the platform stores it.
   */
  open fun setFraction(fraction: Double) {}
}
