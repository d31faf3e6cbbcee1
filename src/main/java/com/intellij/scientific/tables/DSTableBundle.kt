/*
 * Reads the table UI's texts from its resource bundle.
 */
package com.intellij.scientific.tables

import java.util.ResourceBundle

object DSTableBundle {
  private val bundle = ResourceBundle.getBundle("messages.DSTableBundle")

  /**
   * A missing key throws MissingResourceException.
   */
  fun message(key: String): String = bundle.getString(key)
}
