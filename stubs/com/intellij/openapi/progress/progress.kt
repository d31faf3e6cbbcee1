// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.progress

interface ProgressIndicator

class EmptyProgressIndicator : ProgressIndicator

/**
 * The indicator here never follows the coroutine's cancellation, unlike the platform's.
 */
suspend fun <T> coroutineToIndicator(action: (ProgressIndicator) -> T): T = action(EmptyProgressIndicator())
