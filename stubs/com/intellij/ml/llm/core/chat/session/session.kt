// Stand-in for the AI assistant plug-in: only what this project calls.
package com.intellij.ml.llm.core.chat.session

import com.intellij.ml.llm.core.chat.messages.ChatMessage
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

class ChatMode(val id: String)

/** A chat with the assistant; [sessionInfo] holds what other parts attach to it. */
interface ChatSession {
  val currentChatMode: ChatMode
  val sessionInfo: UserDataHolder
}

interface ChatSessionHostListener {
  fun chatCreated(session: ChatSession)
  fun chatRemoved(session: ChatSession)

  companion object {
    val UPDATE_TOPIC = Topic(ChatSessionHostListener::class.java)
  }
}

interface ChatSessionsServiceListener {
  fun assistantMessageFinished(command: ChatSession, assistantMessage: ChatMessage.Assistant)
  fun error(command: ChatSession, message: String, details: String?)

  companion object {
    val TOPIC = Topic(ChatSessionsServiceListener::class.java)
  }
}

/** The stored chats of a project, oldest first. */
@Service(Service.Level.PROJECT)
class ChatSessionStorage {
  val chatSessions = CopyOnWriteArrayList<ChatSession>()
}
