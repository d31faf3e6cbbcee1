// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript.psi.types.guard

import com.intellij.psi.PsiElement

open class TypeScriptTypeGuard(val element: PsiElement)

class JavaScriptTypeGuard(element: PsiElement) : TypeScriptTypeGuard(element)
