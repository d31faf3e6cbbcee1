package com.intellij.code.provenance

/**
 * The kind of a document change
 *
 * @property aiGenerated does it affect processing AI Provenance.
 *
 * @property canBeClarified do events with this type mean a human may have generated this text.
 */
enum class DocumentChangesKind(
  val aiGenerated: Boolean = false,
  val affectsAuthorship: Boolean = true,
  val canBeClarified: Boolean = false,
) {
  TYPING,
  /**
   * Formatter and VCS changes leave authorship as it was; every other kind keeps the default of
   * true.
   */
  FORMATTER(affectsAuthorship = false),
  PASTE,
  COMPLETION,
  REFACTORING,
  TEMPLATE,
  VCS(affectsAuthorship = false),
  NEW_FILE,
  AI_APPLY_SNIPPET(aiGenerated = true),
  AI_INLINE_COMPLETION(aiGenerated = true),
  AI_CODE_GENERATION(aiGenerated = true),
  CLAUDE_CODE_GENERATION(aiGenerated = true),
  JUNIE_CODE_GENERATION(aiGenerated = true),
  UNDO(canBeClarified = true),
  EXTERNAL(canBeClarified = true),
  UNKNOWN(affectsAuthorship = false) // Some unknown changes from external sources (not implementations of changeKindDetector.EP)

  ;

  companion object {
    /**
     * AI and HUMAN split all entries by aiGenerated, so every kind, UNKNOWN included, is in
     * exactly one set.
     */
    val AI = entries.filter { it.aiGenerated }.toSet()
    val HUMAN = entries.filter { !it.aiGenerated }.toSet()

    private val kindByName = entries.associateBy { it.name }
    private val canBeClarifiedKinds = entries.filter { it.canBeClarified }

    /**
     * Returns the [DocumentChangesKind] matching [value] by enum name,
     * or [UNKNOWN] if [value] is null or does not match any entry.
     */
    fun fromString(value: String?): DocumentChangesKind = value?.let { kindByName[it] } ?: UNKNOWN

    /**
     * Matches by enum name. An unrecognised name returns false instead of throwing as valueOf
     * would.
     */
    fun canBeClarified(kindName: String): Boolean {
      return canBeClarifiedKinds.any { kindName == it.name }
    }
  }
}
