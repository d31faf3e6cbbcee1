/*
 * Pairs a line index with a total edit duration in milliseconds.
 */
package com.intellij.code.provenance.info

interface LineEditPaceInfo {
    val index: Int
    val totalEditMillis: Long
}
