/*
 * Records AI-produced text in the project's provenance storage, stamped with the current
 * wall-clock milliseconds, so it sits among the document changes that provenance queries read.
 */
package com.intellij.code.provenance

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.openapi.project.Project

/** Stores an AI answer's [content] with its [kind] and the time as a provenance entry of the project; null stores nothing. */
fun Project.onAiContentChange(content: String?, kind: DocumentChangesKind) {
  if (content == null) return
  ProvenanceStorage.getInstance(this).add(ProvenanceEntry.AiContent(content, kind, System.currentTimeMillis()))
}
