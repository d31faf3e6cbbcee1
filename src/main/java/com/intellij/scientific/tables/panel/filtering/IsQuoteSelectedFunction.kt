package com.intellij.scientific.tables.panel.filtering

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls isQuoteSelected() on the receiver. A receiver that is not a DSSingleFilterExpression
 * throws ClassCastException.
 */
internal class IsQuoteSelectedFunction(receiver: Any?) : Function0<Any?>,
  FunctionReferenceImpl(0, receiver, DSSingleFilterExpression::class.java, "isQuoteSelected", "isQuoteSelected()Z", 0) {
  override fun invoke(): Boolean {
    return (this.receiver as DSSingleFilterExpression).isQuoteSelected()
  }
}
