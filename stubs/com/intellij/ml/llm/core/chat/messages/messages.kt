// Stand-in for the AI assistant plug-in: only what this project calls.
package com.intellij.ml.llm.core.chat.messages

sealed class ChatMessage {
  class Assistant(val content: List<ChatMessageTextContent>) : ChatMessage()
}

sealed interface ChatMessageTextContent {
  class Markdown(val rawMarkdown: String) : ChatMessageTextContent
}
