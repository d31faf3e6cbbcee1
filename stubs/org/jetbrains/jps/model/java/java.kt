// Stand-in for the host editor: only what this project calls.
package org.jetbrains.jps.model.java

/** Resource roots, at their place in a module's standard layout. */
enum class JavaResourceRootType(val relativePath: String) {
  /**
   * The real root types carry no path; this stub fixes one per type.
   */
  RESOURCE("src/main/resources"),
  TEST_RESOURCE("src/test/resources")
}
