// Stand-in for the host editor: only what this project calls.
package com.intellij.ui.components

import javax.swing.JTextField

/**
 * A plain text field: it lacks the empty-text hint the platform's JBTextField offers.
 */
open class JBTextField : JTextField()
