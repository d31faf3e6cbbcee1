// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript.ecmascript6

import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator

class TypeScriptTypeEvaluator(context: JSEvaluateContext) : JSTypeEvaluator(context)
