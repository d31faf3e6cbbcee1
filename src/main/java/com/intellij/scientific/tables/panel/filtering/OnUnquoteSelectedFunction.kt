package com.intellij.scientific.tables.panel.filtering

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls onUnquoteSelected() on the receiver. A receiver that is not a DSSingleFilterExpression
 * throws ClassCastException.
 */
internal class OnUnquoteSelectedFunction(receiver: Any?) : Function0<Any?>,
  FunctionReferenceImpl(0, receiver, DSSingleFilterExpression::class.java, "onUnquoteSelected", "onUnquoteSelected()V", 0) {
  override fun invoke() {
    (this.receiver as DSSingleFilterExpression).onUnquoteSelected()
  }
}
