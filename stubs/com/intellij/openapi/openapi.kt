// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi

interface Disposable {
  fun dispose()

  interface Default : Disposable {
    override fun dispose() {}
  }
}
