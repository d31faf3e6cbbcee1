// Stand-in for the host editor: only what this project calls.
package com.intellij.codeWithMe

/** A participant of a shared session; [localId] is the host's own. */
data class ClientId(val value: String) {
  override fun toString() = value

  companion object {
    private val currentId = ThreadLocal<ClientId>()

    @JvmStatic
    val localId = ClientId("host")

    /** The client the current thread works for, the host's when none is set. */
    @JvmStatic
    val current: ClientId get() = currentId.get() ?: localId

    @JvmStatic
    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val previous = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(previous)
      }
    }

    @JvmStatic
    fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = withClientId(clientId, action)
  }
}
