// Stand-in for the inline-completion plug-in: only what this project calls.
package com.intellij.ml.inline.completion.impl.control

import com.intellij.openapi.util.Version

/** Decides, from the features of a typing moment, whether an inline completion is triggered. */
interface ControlModel {
  val parameters: ControlModelParameters

  fun getProbability(features: Map<String, Any?>): Double

  fun shouldTrigger(features: Map<String, Any?>): Boolean
}

data class ControlModelParameters(val threshold: Double, val version: Version?, val modelId: String, val modelTag: ControlModelTag?)

data class ControlModelTag(val name: String)

sealed interface ControlModelLoadingState {
  data object Loading : ControlModelLoadingState

  data class Loaded(val model: ControlModel) : ControlModelLoadingState

  data class Error(val error: Throwable) : ControlModelLoadingState
}

interface ControlModelService {
  fun getLoadingState(): ControlModelLoadingState
}
