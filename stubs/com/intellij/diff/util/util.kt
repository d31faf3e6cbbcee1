// Stand-in for the host editor: only what this project calls.
package com.intellij.diff.util

class Range(val start1: Int, val end1: Int, val start2: Int, val end2: Int)
