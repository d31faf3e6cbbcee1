/*
 * Loads an ML API pipeline into a control model lazily and in the background, and reports progress
 * as a ControlModelLoadingState. The first getLoadingState call moves the shared state from null
 * to Loading and starts the load; the async loader then sets Loaded with an MLApiControlModel or
 * Error with the failure. Later callers only read that state.
 */
package com.intellij.ml.llm.completion.trigger.model

import com.intellij.ml.inline.completion.impl.control.ControlModelLoadingState
import com.intellij.ml.inline.completion.impl.control.ControlModelParameters
import com.intellij.ml.inline.completion.impl.control.ControlModelService
import com.intellij.ml.inline.completion.impl.control.ControlModelTag
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.util.Version
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.mlapi.bundle.ModelPipelineLoader
import com.jetbrains.mlapi.model.pipeline.ModelPipeline
import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class MLApiControlModelService(
  private val modelId: String,
  private val modelStream: () -> InputStream,
  private val modelTag: ControlModelTag? = null,
  private val useDefaultNanCleaner: Boolean,
  val isSilent: () -> Boolean,
  val randomPassProbability: Double,
  val editorKindSuitable: (EditorKind) -> Boolean,
) : ControlModelService {
  companion object {
    private val LOG = Logger.getInstance(Companion::class.java)
    const val INFO_THRESHOLD = "threshold"
    const val INFO_VERSION = "version"
  }

  /**
   * Null means loading was never requested; only the compareAndSet in getLoadingState leaves null,
   * so loading starts once.
   */
  private val _loadingState = AtomicReference<ControlModelLoadingState?>(null)

  // The first call starts loading the model; later calls only report the current state.
  override fun getLoadingState(): ControlModelLoadingState {
    if (_loadingState.compareAndSet(null, ControlModelLoadingState.Loading)) {
      scheduleLoading()
    }
    return _loadingState.get() ?: ControlModelLoadingState.Error(IllegalStateException("Loading state is not set"))
  }

  private fun scheduleLoading() {
    modelStream().use {
      ModelPipelineLoader.DEFAULT.load(it, AppExecutorUtil.getAppExecutorService()).thenAccept { loadedPipeline ->
        val pipeline = if (useDefaultNanCleaner) {
          // Keeps the loaded base model and info but puts NanAndEmptyStringCleaner in front of
          // them.
          ModelPipeline(
            NanAndEmptyStringCleaner,
            loadedPipeline.baseModel,
            loadedPipeline.info
          )
        } else {
          loadedPipeline
        }

        // A missing or non-string version gives null, while a string that fails to parse throws
        // here, so the exceptionally branch stores Error.
        val version = (pipeline.info[INFO_VERSION] as? String)?.let {
          Version.parseVersion(it) ?: throw IllegalStateException(
            "ML API model has incorrect version format: $it, it should be compatible with ${Version::parseVersion}"
          )
        }

        // A threshold that is absent or not a Double falls back to 0.5.
        MLApiControlModel(
          pipeline.predictingClasses(),
          randomPassProbability,
          ControlModelParameters(
            threshold = pipeline.info[INFO_THRESHOLD] as? Double ?: 0.5,
            version = version,
            modelId = modelId,
            modelTag = modelTag,
          )
        ).let { _loadingState.set(ControlModelLoadingState.Loaded(it)) }
      }.exceptionally { e ->
        _loadingState.set(ControlModelLoadingState.Error(e))
        LOG.error("Failed to load the ML API model '$modelId'", e)
        // Returning null completes the handled stage normally, since the failure is already kept
        // as Error.
        null
      }
    }
  }
}
