/*
 * Holds a plain carrier of a file's authorship lines and the line diff that the blame code builds
 * on.
 */
package com.intellij.code.provenance.core.blame

import com.intellij.code.provenance.info.ChangedAuthorshipInfo
import com.intellij.code.provenance.info.LineInfo
import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.fragments.LineFragment
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.vfs.VirtualFile

/**
 * Keeps the values as given; contentBefore may be null while contentAfter may not.
 */
class ChangedAuthorshipInfoImpl(
    override val virtualFile: VirtualFile,
    override val contentBefore: CharSequence?,
    override val contentAfter: CharSequence,
    override val lines: List<LineInfo>,
) : ChangedAuthorshipInfo

/**
 * Diffs two texts by line through the platform's ComparisonManager with the default policy; each
 * fragment gives half-open line ranges in both texts, in order and without overlap.
 */
fun compareLines(text1: CharSequence, text2: CharSequence): List<LineFragment> =
    ComparisonManager.getInstance().compareLines(text1, text2, ComparisonPolicy.DEFAULT, EmptyProgressIndicator())
