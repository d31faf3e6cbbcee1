// Stand-in for the host editor: only what this project calls.
package com.intellij.diff.comparison

import com.github.difflib.DiffUtils
import com.intellij.diff.fragments.LineFragment
import com.intellij.openapi.progress.ProgressIndicator

enum class ComparisonPolicy { DEFAULT, IGNORE_WHITESPACES }

/** Line diffs by java-diff-utils; IGNORE_WHITESPACES compares lines with their whitespace removed. */
class ComparisonManager private constructor() {
  /**
   * indicator is ignored, so this diff is never checked for cancellation, unlike the IntelliJ one.
   */
  fun compareLines(text1: CharSequence, text2: CharSequence, policy: ComparisonPolicy, indicator: ProgressIndicator): List<LineFragment> {
    fun key(line: String) = if (policy == ComparisonPolicy.DEFAULT) line else line.filterNot { it.isWhitespace() }
    fun lines(text: CharSequence) = if (text.isEmpty()) emptyList() else text.lines()
    return DiffUtils.diff(lines(text1), lines(text2)) { a, b -> key(a) == key(b) }.deltas.map {
      LineFragment(it.source.position, it.source.last() + 1, it.target.position, it.target.last() + 1)
    }
  }

  companion object {
    private val instance = ComparisonManager()

    @JvmStatic
    fun getInstance(): ComparisonManager = instance
  }
}
