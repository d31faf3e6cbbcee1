// Stand-in for the AI assistant plug-in: only what this project calls.
package com.intellij.ml.llm.core.chat.session.impl

import com.intellij.ml.llm.core.chat.session.ChatMode
import com.intellij.ml.llm.core.chat.session.ChatSession
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.flow.MutableSharedFlow

/** The session's side in the chat window; [eventsFlow] replays the session's events from its start. */
class FrontendChatSession {
  val eventsFlow = MutableSharedFlow<Any>(replay = Int.MAX_VALUE)
}

class ChatSessionImpl(override val currentChatMode: ChatMode) : ChatSession {
  override val sessionInfo = UserDataHolderBase()
  val frontendSession = FrontendChatSession()
}
