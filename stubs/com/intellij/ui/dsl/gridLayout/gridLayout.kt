// Stand-in for the host editor: only what this project calls.
package com.intellij.ui.dsl.gridLayout

/**
 * The gaps are not kept, where the platform's class holds them as properties.
 */
class UnscaledGaps(top: Int = 0, left: Int = 0, bottom: Int = 0, right: Int = 0)
