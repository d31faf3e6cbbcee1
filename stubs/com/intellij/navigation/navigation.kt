// Stand-in for the host editor: only what this project calls.
package com.intellij.navigation

interface ItemPresentation {
  val presentableText: String?
}
