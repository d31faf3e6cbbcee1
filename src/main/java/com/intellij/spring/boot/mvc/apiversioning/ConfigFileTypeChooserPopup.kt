/*
 * Shows a popup list of the two config file types, centered in the project's window, and passes
 * the chosen string to onChosen.
 */
package com.intellij.spring.boot.mvc.apiversioning

import com.intellij.openapi.module.Module
import com.intellij.openapi.ui.popup.JBPopupFactory

/** Asks for the type of the config file to write: "properties" or "yaml". */
object ConfigFileTypeChooserPopup {
  fun show(module: Module, onChosen: (String) -> Unit) {
    JBPopupFactory.getInstance().createPopupChooserBuilder(listOf("properties", "yaml"))
      .setItemChosenCallback(onChosen)
      .createPopup()
      .showCenteredInCurrentWindow(module.project)
  }
}
