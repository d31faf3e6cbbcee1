/*
 * Tests the extension points of code provenance: change-kind detectors tried in registration
 * order, statistics loggers that may throw or decline an operation, and the name lookups of
 * DocumentChangesKind. Extensions are registered against a fresh disposable that tearDown
 * disposes, so no test sees extensions left over from another.
 */
package com.intellij.code.provenance

import com.intellij.code.provenance.info.ProvenanceStatisticsInfo
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ProvenanceExtensionsTest {
  private val plugin = Disposer.newDisposable()
  private val detectors = ExtensionPointName<ChangeKindDetectorEP>("com.intellij.code.provenance.changeKindDetector")

  @AfterEach
  fun tearDown() = Disposer.dispose(plugin)

  /**
   * The detector answers kind when the new text contains word, and otherwise returns null, which
   * defers to the next detector.
   */
  private fun detector(word: String, kind: DocumentChangesKind) = object : ChangeKindDetectorEP {
    override fun detectKind(event: DocumentEvent) = if (word in event.newFragment) kind else null
  }

  private fun change(text: String) = DocumentEvent(DocumentImpl(text), text)

  @Test
  fun `first detector with an answer decides the kind`() {
    detectors.registerExtension(detector("ai", DocumentChangesKind.AI_CODE_GENERATION), plugin)
    detectors.registerExtension(detector("paste", DocumentChangesKind.PASTE), plugin)
    assertEquals(DocumentChangesKind.PASTE, ChangeKindDetectorEP.detectKind(change("paste")))
    // Text containing both words is decided by the first-registered detector, so registration
    // order matters, not the order of the words in the text.
    assertEquals(DocumentChangesKind.AI_CODE_GENERATION, ChangeKindDetectorEP.detectKind(change("paste ai")))
    // No detector answers here, so detectKind gives null.
    assertNull(ChangeKindDetectorEP.detectKind(change("typed")))
  }

  @Test
  fun `a failing logger is skipped and shouldLog filters`() {
    val logged = mutableListOf<String>()
    fun logger(fails: Boolean) = object : ProvenanceStatisticsLogger {
      override fun log(project: Project, authorshipInfo: List<ProvenanceStatisticsInfo>, operationType: String,
                       fileTypesWithCount: Map<FileType, Int>, deletedLines: Int) {
        // error throws IllegalStateException. The test expects logAuthorshipStatistics to skip
        // this logger and still reach the next one.
        if (fails) error("broken")
        logged += "$operationType:$deletedLines"
      }

      override fun shouldLog(operationType: String) = operationType == "commit"
    }
    listOf(logger(fails = true), logger(fails = false))
      .forEach { ProvenanceStatisticsLogger.EP_NAME.registerExtension(it, plugin) }
    val project = Project(".")
    ProvenanceStatisticsLogger.logAuthorshipStatistics(project, emptyList(), "commit", emptyMap(), 2)
    // shouldLog rejects push, so only commit:2 gets recorded.
    ProvenanceStatisticsLogger.logAuthorshipStatistics(project, emptyList(), "push", emptyMap(), 1)
    assertEquals(listOf("commit:2"), logged)
  }

  @Test
  fun `kind names and sets`() {
    // Null and unknown names both map to UNKNOWN. canBeClarified accepts EXTERNAL and rejects
    // unknown names.
    assertEquals(DocumentChangesKind.UNKNOWN, DocumentChangesKind.fromString(null))
    assertEquals(DocumentChangesKind.UNKNOWN, DocumentChangesKind.fromString("nope"))
    assertEquals(DocumentChangesKind.PASTE, DocumentChangesKind.fromString("PASTE"))
    assertEquals(true, DocumentChangesKind.canBeClarified("EXTERNAL"))
    assertEquals(false, DocumentChangesKind.canBeClarified("nope"))
  }
}
