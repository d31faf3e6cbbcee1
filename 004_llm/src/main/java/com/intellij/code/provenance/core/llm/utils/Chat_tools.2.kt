package com.intellij.code.provenance.core.llm.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.ml.llm.core.chat.session.ChatSession

fun ChatSession.toKind(): DocumentChangesKind {
  // Lowercased so the substring checks ignore case.
  val mode = currentChatMode.id.lowercase()
  // Checks run in order, so an id containing both substrings takes the first kind.
  return if (mode.contains("junie")) DocumentChangesKind.JUNIE_CODE_GENERATION
    else if (mode.contains("claude")) DocumentChangesKind.CLAUDE_CODE_GENERATION
    else DocumentChangesKind.AI_CODE_GENERATION

}
