// Stand-in for the host editor: only what this project calls.
package com.intellij.execution

class ExecutionException(message: String, cause: Throwable? = null) : Exception(message, cause)
