// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript.findUsages

interface JSDialectSpecificReadWriteAccessDetector

object JSDefaultReadWriteAccessDetector : JSDialectSpecificReadWriteAccessDetector
