// Stand-in for the host editor: only what this project calls.
package com.intellij.codeInsight.controlflow

/**
 * Declares no members, unlike the IntelliJ interface, which gives the flow's instructions.
 */
interface ControlFlow
