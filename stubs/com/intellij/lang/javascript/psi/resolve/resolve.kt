// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl
import com.intellij.lang.javascript.psi.resolve.processors.JSQualifiedItemProcessor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.ResolveState
import com.intellij.psi.impl.source.resolve.ResolveCache

interface ResultSink
interface JSTypeHelper
interface JSGenericTypesEvaluator
interface JSSinkResolveProcessor
interface QualifiedItemProcessor<T : ResultSink> : JSQualifiedItemProcessor

object JavaScriptTypeHelper : JSTypeHelper {
  @JvmStatic
  fun getInstance() = this
}

object JSClassResolver {
  @JvmStatic
  fun getInstance() = this
}

object JSImportHandler {
  @JvmStatic
  fun getInstance() = this
}

object JSTypeGuardEvaluator {
  @JvmField
  val DEFAULT = this
}

class JSEvaluateContext(val file: PsiFile)

open class JSTypeEvaluator(val context: JSEvaluateContext)

class AccessibilityProcessingHandler(val place: PsiElement?)

class JSReferenceExpressionResolver(val expression: JSReferenceExpressionImpl, val ignorePerformanceLimits: Boolean) :
  ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl>

interface JSResolveProcessorEx {
  fun execute(element: PsiElement, state: ResolveState): Boolean
}

abstract class ResolveProcessor(val name: String?, val place: PsiElement?) : JSResolveProcessorEx

class SinkResolveProcessor<T : ResultSink>(val resultSink: T) : JSSinkResolveProcessor

class JavaScriptQualifiedItemProcessor<T : ResultSink>(val sink: T, val place: PsiElement) : QualifiedItemProcessor<T>
