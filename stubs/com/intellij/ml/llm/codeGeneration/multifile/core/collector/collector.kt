// Stand-in for the AI assistant plug-in: only what this project calls.
package com.intellij.ml.llm.codeGeneration.multifile.core.collector

import com.intellij.ml.llm.codeGeneration.multifile.core.change.LlmDiffChange
import kotlinx.coroutines.flow.MutableSharedFlow

class LlmDiffGroup(val changes: List<LlmDiffChange>)

/** The agent's diffs of a session; [changesFlow] replays every group of diffs from the session's start. */
class LlmDiffCollector {
  val changesFlow = MutableSharedFlow<List<LlmDiffGroup>>(replay = Int.MAX_VALUE)
}
