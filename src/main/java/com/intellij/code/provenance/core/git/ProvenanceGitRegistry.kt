/*
 * Reads the registry switch for authorship export on commit, which defaults to on.
 */
package com.intellij.code.provenance.core.git

import com.intellij.openapi.util.registry.Registry

object ProvenanceGitRegistry {
  fun isAuthorshipExportOnCommitEnabled(): Boolean = Registry.`is`("code.provenance.authorship.export.on.commit", true)
}
