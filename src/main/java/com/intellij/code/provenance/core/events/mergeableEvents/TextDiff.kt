package com.intellij.code.provenance.core.events.mergeableEvents

/** [oldText] at [offset] replaced by [newText]. */
class TextDiff(val offset: Int, val oldText: String, val newText: String)

/** Applies the replacements to [text] in order. */
fun List<TextDiff>.applyChanges(text: CharSequence): CharSequence =
    fold(StringBuilder(text)) { result, it -> result.replace(it.offset, it.offset + it.oldText.length, it.newText) }
