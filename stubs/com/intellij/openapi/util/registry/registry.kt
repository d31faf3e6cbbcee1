// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

/**
 * Values live in memory only, and unlike the platform registry, no key has a bundled default.
 */
private val flags = ConcurrentHashMap<String, Boolean>()

/** Flags by key, in memory; a key never set reads as the default its reader gives. */
object Registry {
  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = flags[key] ?: defaultValue

  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key)
}

class RegistryValue(private val key: String) {
  fun setValue(value: Boolean) {
    flags[key] = value
  }
}
