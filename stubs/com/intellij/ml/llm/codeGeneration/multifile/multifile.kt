// Stand-in for the AI assistant plug-in: only what this project calls.
package com.intellij.ml.llm.codeGeneration.multifile

import com.intellij.ml.llm.codeGeneration.multifile.core.collector.LlmDiffCollector
import com.intellij.openapi.util.Key

val LLM_DIFF_COLLECTOR_KEY: Key<LlmDiffCollector> = Key.create("LLM_DIFF_COLLECTOR")
