/*
 * Formats Flyway messages from the messages.FlywayResourceBundle bundle with MessageFormat,
 * filling {0}-style placeholders from params in order.
 */
package com.intellij.flyway.msg

import java.text.MessageFormat
import java.util.ResourceBundle

object FlywayResourceBundle {
  private val bundle = ResourceBundle.getBundle("messages.FlywayResourceBundle")

  @JvmStatic
  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
