// Stand-in for the ML API library: only what this project calls.
package com.jetbrains.mlapi.bundle

import com.google.gson.Gson
import com.jetbrains.mlapi.model.pipeline.BaseModel
import com.jetbrains.mlapi.model.pipeline.FeaturesPreprocessor
import com.jetbrains.mlapi.model.pipeline.ModelPipeline
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/**
 * Loads a model written as JSON: `{"info": {…}, "bias": b, "weights": {"feature": w, …}}`. The stream is read before
 * [load] returns (its caller closes it); the pipeline is built on the executor, its preprocessing passing features as they are.
 */
class ModelPipelineLoader private constructor() {
  private class ModelFile(val info: Map<String, Any>, val bias: Double, val weights: Map<String, Double>)

  fun load(stream: InputStream, executor: Executor): CompletableFuture<ModelPipeline> {
    val text = try {
      stream.reader().readText()
    }
    catch (e: IOException) {
      return CompletableFuture.failedFuture(e)
    }
    return CompletableFuture.supplyAsync({
      val model = Gson().fromJson(text, ModelFile::class.java)
      ModelPipeline(FeaturesPreprocessor { it }, BaseModel(model.bias, model.weights), model.info)
    }, executor)
  }

  companion object {
    @JvmField
    val DEFAULT = ModelPipelineLoader()
  }
}
