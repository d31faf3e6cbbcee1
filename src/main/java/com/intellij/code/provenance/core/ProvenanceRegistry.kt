/*
 * Reads the registry switch code.provenance.enabled, which defaults to on.
 */
package com.intellij.code.provenance.core

import com.intellij.openapi.util.registry.Registry

object ProvenanceRegistry {
    fun isProvenanceEnabled(): Boolean = Registry.`is`("code.provenance.enabled", true)
}
