// Stand-in for the AI assistant plug-in: only what this project calls.
package com.intellij.ml.llm.codeGeneration.multifile.core.change

import com.intellij.openapi.vcs.FilePath

interface LlmDiffChange {
  val isAppliedExternally: Boolean
  val isNewFile: Boolean
  val isDeleted: Boolean
  val isCompleted: Boolean
}

/** The agent's change of the file at [originFilePath], now at [filePath], from [originalContent] to [resultContent]. */
class PatchLlmDiffChangeImpl(
  val filePath: FilePath,
  val originFilePath: FilePath,
  val originalContent: String?,
  val resultContent: String,
  val timestamp: Long,
  override val isAppliedExternally: Boolean,
  override val isNewFile: Boolean,
  override val isDeleted: Boolean,
  override val isCompleted: Boolean,
) : LlmDiffChange
