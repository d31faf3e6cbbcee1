// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript.psi.ecmal4

import com.intellij.lang.javascript.psi.JSElement

interface JSAttributeList {
  enum class AccessType { PUBLIC, PRIVATE }
}

interface JSClass : JSElement
