// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript.psi.impl

open class JSReferenceExpressionImpl
