package com.intellij.scientific.tables.panel.filtering

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls onQuoteSelected() on the receiver. A receiver that is not a DSSingleFilterExpression
 * throws ClassCastException.
 */
internal class OnQuoteSelectedFunction(receiver: Any?) : Function0<Any?>,
  FunctionReferenceImpl(0, receiver, DSSingleFilterExpression::class.java, "onQuoteSelected", "onQuoteSelected()V", 0) {
  override fun invoke() {
    (this.receiver as DSSingleFilterExpression).onQuoteSelected()
  }
}
