/*
 * Resolves message keys from the SpringBootMvcBundle resource bundle; an unknown key throws
 * MissingResourceException.
 */
package com.intellij.spring.boot.mvc

import java.util.ResourceBundle

object SpringBootMvcBundle {
  private val bundle = ResourceBundle.getBundle("messages.SpringBootMvcBundle")

  fun message(key: String): String = bundle.getString(key)
}
