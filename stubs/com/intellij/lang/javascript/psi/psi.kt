// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript.psi

import com.intellij.psi.PsiElement

interface JSElement : PsiElement
interface JSExpression : JSElement
interface JSProperty : JSElement
interface JSSourceElement : JSElement
interface JSControlFlowScope : JSElement
interface JSEmbeddedContent : JSElement
interface JSType

interface JSExportScopeProvider {
  val contextExportScope: JSElement?
}

enum class JSExpectedTypeKind { EXPECTED }

/** The type engine isn't rebuilt here: no expected type is ever known. */
class ExpectedTypeEvaluator(val parent: PsiElement, val expectedTypeKind: JSExpectedTypeKind) {
  fun findExpectedType(): JSType? = null
}
