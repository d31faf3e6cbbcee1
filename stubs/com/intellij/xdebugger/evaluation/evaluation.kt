// Stand-in for the host editor: only what this project calls.
package com.intellij.xdebugger.evaluation

abstract class XDebuggerEditorsProvider
