// Stand-in for the host editor: only what this project calls.
package com.intellij.ide.ui.laf.darcula

/**
 * Outline has only focus here; IntelliJ's also has error and warning.
 */
object DarculaUIUtil {
  /** The outline a component draws, set as its `JComponent.outline` client property. */
  enum class Outline { focus }
}
