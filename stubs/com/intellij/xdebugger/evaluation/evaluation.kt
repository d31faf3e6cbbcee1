// Stand-in for the host editor: only what this project calls.
package com.intellij.xdebugger.evaluation

/** Makes the editors in which a debugger's expressions are typed. */
abstract class XDebuggerEditorsProvider
