/*
 * Resolves message keys from the SpringDataBundle resource bundle; an unknown key throws
 * MissingResourceException.
 */
package com.intellij.spring.data.utils

import java.util.ResourceBundle

object SpringDataBundle {
  private val bundle = ResourceBundle.getBundle("messages.SpringDataBundle")

  fun message(key: String): String = bundle.getString(key)
}
