/*
 * A stateless step of the completion trigger's feature preprocessing.
 */
package com.intellij.ml.llm.completion.trigger.model

import com.jetbrains.mlapi.model.pipeline.FeaturesPreprocessor

/** Preprocessing that turns NaN numbers and empty strings among the features into missing values. */
object NanAndEmptyStringCleaner : FeaturesPreprocessor {
  /**
   * Keys are kept and only values change. {a="", b=NaN, c=0} gives {a=null, b=null, c=0}, and a
   * Float NaN counts too.
   */
  override fun process(features: Map<String, Any?>): Map<String, Any?> =
    features.mapValues { (_, value) -> value.takeUnless { it == "" || it is Number && it.toDouble().isNaN() } }
}
