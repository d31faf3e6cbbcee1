// Jobs of the control model part.
import com.intellij.ml.inline.completion.impl.control.ControlModelLoadingState
import com.intellij.ml.llm.completion.trigger.model.MLApiControlModelService
import java.io.File

fun modelJobs() = mapOf(
  "control-model" to Job("control-model <model-file> [feature=value…]  (loads the completion control model, then decides for the features)", ::controlModel),
)

/**
 * Loads the control model from a file and polls until loading ends. If the model loaded, it prints
 * the model's parameters and its decision for the given features.
 */
private fun controlModel(args: List<String>) {
  val file = File(args[0])
  // Random passes are off (probability 0.0) and every editor kind suits, so the printed trigger
  // depends only on the model and the features.
  val service = MLApiControlModelService(
    file.name, file::inputStream, useDefaultNanCleaner = true, isSilent = { false }, randomPassProbability = 0.0, editorKindSuitable = { true },
  )
  var state = service.getLoadingState()
  println(state)
  // Polls every 10 ms with no upper bound; any state other than Loading ends the loop.
  while (state == ControlModelLoadingState.Loading) {
    Thread.sleep(10)
    state = service.getLoadingState()
  }
  if (state is ControlModelLoadingState.Loaded) {
    println("Loaded: ${state.model.parameters}")
    // Values that parse as numbers become Double and the rest stay strings, so "len=3" gives 3.0
    // and "lang=kt" gives "kt". An argument without "=" maps its whole text to itself.
    val features = args.drop(1).associate { it.substringBefore('=') to it.substringAfter('=').let { v -> v.toDoubleOrNull() ?: v } }
    println("features $features: probability ${state.model.getProbability(features)}, trigger ${state.model.shouldTrigger(features)}")
  }
  else println(state)
}
