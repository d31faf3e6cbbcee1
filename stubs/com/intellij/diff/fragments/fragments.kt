// Stand-in for the host editor: only what this project calls.
package com.intellij.diff.fragments

/** Lines [startLine1, endLine1) of the first text that differ from lines [startLine2, endLine2) of the second. */
class LineFragment(val startLine1: Int, val endLine1: Int, val startLine2: Int, val endLine2: Int)
