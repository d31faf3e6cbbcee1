// Stand-in for the AI assistant plug-in: only what this project calls.
package com.intellij.ml.llm.chat.shared

/** An update of a block of an assistant message, such as a step of the agent. */
class ChatSessionMessageBlockEvent(val event: Any)
