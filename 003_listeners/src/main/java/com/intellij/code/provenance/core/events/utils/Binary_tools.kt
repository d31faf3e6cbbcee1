package com.intellij.code.provenance.core.events.utils

import com.intellij.openapi.vfs.VirtualFile

/** The bytes as text in the file's charset, or null when too big. */
fun decodeBinaryContent(bytes: ByteArray, file: VirtualFile): CharSequence? =
  if (isTooBigContent(bytes.size)) null else String(bytes, file.charset)
