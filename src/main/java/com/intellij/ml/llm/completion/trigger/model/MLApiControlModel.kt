/*
 * Adapts an ML API classification pipeline to the inline-completion control model, which decides
 * from features whether completion should trigger.
 */
package com.intellij.ml.llm.completion.trigger.model

import com.intellij.ml.inline.completion.impl.control.ControlModel
import com.intellij.ml.inline.completion.impl.control.ControlModelParameters
import com.jetbrains.mlapi.model.pipeline.PredictingClasses
import kotlin.random.Random

/**
 * The control model of the inline-completion API over an ML API pipeline: it triggers when the probability of the
 * positive class reaches the threshold, and short of it with [randomPassProbability].
 */
class MLApiControlModel(
  private val predictingClasses: PredictingClasses,
  private val randomPassProbability: Double,
  override val parameters: ControlModelParameters,
) : ControlModel {
  /**
   * Index 1 of the prediction is read as the positive class's probability, so the pipeline must
   * predict at least two classes.
   */
  override fun getProbability(features: Map<String, Any?>): Double = predictingClasses.predict(features)[1]

  /**
   * The random draw happens only when the score is below the threshold. With threshold 0.5 and
   * pass probability 0.05, a score of 0.3 still triggers about one time in twenty.
   */
  override fun shouldTrigger(features: Map<String, Any?>): Boolean =
    getProbability(features) >= parameters.threshold || Random.nextDouble() < randomPassProbability
}
