package com.intellij.spring.boot.mvc

import java.text.MessageFormat
import java.util.ResourceBundle

object SpringBootMvcBundle {
  private val bundle = ResourceBundle.getBundle("messages.SpringBootMvcBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
