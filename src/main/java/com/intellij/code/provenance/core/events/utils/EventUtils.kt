/*
 * Gathers helpers shared by provenance events: content hashing, size limits, decoding file bytes
 * in the file's charset, finding files by path, unified diffs and a bridge from blocking code to
 * coroutines. One cap guards every decode, so an oversized file gives null instead of text.
 */
package com.intellij.code.provenance.core.events.utils

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.intellij.code.provenance.core.ProvenanceEntry.DocumentChangeBase
import com.intellij.history.core.changes.ContentChange
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * Compared against character counts and against byte counts alike.
 */
private const val MAX_CONTENT_LENGTH = 20_000_000

/** A 64-bit FNV-1a hash of the text. */
fun CharSequence.contentHash(): Long = fold(-3750763034362895579L) { hash, c -> (hash xor c.code.toLong()) * 1099511628211L }

val emptyHash: Long = "".contentHash()

/**
 * A length of exactly 20,000,000 still passes; only longer counts as too big.
 */
fun isTooBigContent(length: Int): Boolean = length > MAX_CONTENT_LENGTH

fun isTooBigContent(content: CharSequence): Boolean = isTooBigContent(content.length)

/** The file's text now, or null when it is no readable file or too big. */
fun VirtualFile.decodeCurrentContent(project: Project): CharSequence? =
    if (!isValid || isDirectory || length > MAX_CONTENT_LENGTH) null else String(contentsToByteArray(), charset)

/**
 * Decodes the text before a local history content change, with the same cap and the file's current
 * charset.
 */
fun decodeOldContent(change: ContentChange, vFile: VirtualFile): CharSequence? = decodeBinaryContent(change.oldContent, vFile)

/** The bytes as text in the file's charset, or null when too big. */
fun decodeBinaryContent(bytes: ByteArray, file: VirtualFile): CharSequence? =
    if (isTooBigContent(bytes.size)) null else String(bytes, file.charset)

/** The file at [path], absolute or relative to the project's folder; null for a folder or nothing. */
fun Project.findVirtualFileByPath(path: String, refresh: Boolean = false): VirtualFile? {
    // Example: "src/a.kt" with base path "/p" becomes "/p/src/a.kt"; an absolute path is used as
    // it stands.
    val fullPath = if (File(path).isAbsolute) path else "$basePath/$path"
    val fileSystem = LocalFileSystem.getInstance()
    // refresh makes the file system re-read the disk first, so a file made outside the IDE can be
    // found, at the cost of a synchronous refresh.
    val file = if (refresh) fileSystem.refreshAndFindFileByPath(fullPath) else fileSystem.findFileByPath(fullPath)
    // A folder gives null, just like a missing file.
    return file?.takeUnless { it.isDirectory }
}

/** A unified diff of the two texts with [contextLineCount] lines of context around each change. */
fun calculateDiff(oldContent: String, newContent: String, contextLineCount: Int): String {
    // Empty text gives no lines at all, since lines() would give one empty line, so a diff from
    // empty text is a pure insertion.
    fun lines(text: String) = if (text.isEmpty()) emptyList() else text.lines()
    val oldLines = lines(oldContent)
    val patch = DiffUtils.diff(oldLines, lines(newContent))
    // The headers name the sides before and after, and the lines are joined with newlines, without
    // one at the end.
    return UnifiedDiffUtils.generateUnifiedDiff("before", "after", oldLines, patch, contextLineCount).joinToString("\n")
}

/** The changes whose before and after texts are known by their hashes. */
fun List<DocumentChangeBase>.filterValidChanges(): List<DocumentChangeBase> =
    filter { it.oldContentHash != null && it.newContentHash != null }

/** Runs [action] to its end from blocking code, as a coroutine named [title]. */
fun <T> runInSuspendContext(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
    runBlocking(CoroutineName(title), action)

/**
 * take stops the upstream once limit items arrive; limit must be positive, or take throws
 * IllegalArgumentException.
 */
suspend fun <T> Flow<T>.toList(limit: Int): List<T> = take(limit).toList()
