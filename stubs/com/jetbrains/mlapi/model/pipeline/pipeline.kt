// Stand-in for the ML API library: only what this project calls, a plain logistic model.
package com.jetbrains.mlapi.model.pipeline

import kotlin.math.exp

/** Turns raw features, by name, into what the base model takes; null is a missing value. */
fun interface FeaturesPreprocessor {
  fun process(features: Map<String, Any?>): Map<String, Any?>
}

/** A logistic model: [bias] plus one weight per feature; a missing or non-numeric feature counts 0. */
class BaseModel(private val bias: Double, private val weights: Map<String, Double>) {
  fun predict(features: Map<String, Any?>): Double =
    1 / (1 + exp(-(bias + weights.entries.sumOf { (name, weight) -> weight * ((features[name] as? Number)?.toDouble() ?: 0.0) })))
}

/** The probability of each class for raw features: the negative class first, then the positive one. */
fun interface PredictingClasses {
  fun predict(features: Map<String, Any?>): DoubleArray
}

class ModelPipeline(val preprocessor: FeaturesPreprocessor, val baseModel: BaseModel, val info: Map<String, Any>) {
  fun predictingClasses() = PredictingClasses { features ->
    baseModel.predict(preprocessor.process(features)).let { doubleArrayOf(1 - it, it) }
  }
}
