/*
 * Maps a chat session's current mode to a provenance change kind.
 */
package com.intellij.code.provenance.core.llm.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.ml.llm.core.chat.session.ChatSession

fun ChatSession.toKind(): DocumentChangesKind {
    val mode = currentChatMode.id.lowercase()

    // Lowercasing makes the checks case-insensitive, and junie is tested first, so an id like
    // "Junie-Claude" yields JUNIE_CODE_GENERATION.
    return if (mode.contains("junie")) {
        DocumentChangesKind.JUNIE_CODE_GENERATION
    } else if (mode.contains("claude")) {
        DocumentChangesKind.CLAUDE_CODE_GENERATION
    } else {
        DocumentChangesKind.AI_CODE_GENERATION
    }
}
