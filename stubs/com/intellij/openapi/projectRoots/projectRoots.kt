// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.projectRoots

/** An interpreter or SDK; a remote one has a URL as its home path (`ssh://host/usr/bin/python3`). */
interface Sdk {
  val homePath: String?
}
