// Stand-in for the host editor: only what this project calls.
package com.intellij.util.concurrency.annotations

/** The annotated code must run on the event thread. */
annotation class RequiresEdt
