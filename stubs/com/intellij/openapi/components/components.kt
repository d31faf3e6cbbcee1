// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

/**
 * The project or the application: a message bus, a coroutine scope cancelled on disposal, and light services
 * created on first request from a constructor taking this manager and/or a [CoroutineScope], disposed with it.
 * Close it with [Disposer.dispose].
 */
abstract class ComponentManager : UserDataHolderBase(), Disposable {
  val messageBus = MessageBus()
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = HashMap<Class<*>, Any>()

  val isDisposed: Boolean get() = !coroutineScope.isActive

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    services[serviceClass]?.let { return it as T }
    val constructor = serviceClass.declaredConstructors.first { c ->
      c.parameterTypes.all { it.isInstance(this) || it == CoroutineScope::class.java }
    }
    constructor.isAccessible = true
    val args = constructor.parameterTypes.map { if (it.isInstance(this)) this else coroutineScope }
    val service = constructor.newInstance(*args.toTypedArray()) as T
    services[serviceClass] = service
    if (service is Disposable) Disposer.register(this, service)
    service
  }

  override fun dispose() = coroutineScope.cancel()
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
