// Stand-in for the Python plug-in: only what this project calls.
package com.jetbrains.python.sdk.legacy

import com.intellij.openapi.projectRoots.Sdk

object PythonSdkUtil {
  /**
   * Decides from a "://" in the home path alone, unlike the Python plug-in, which goes by the kind
   * of additional data the SDK carries.
   */
  @JvmStatic
  fun isRemote(sdk: Sdk?): Boolean = sdk?.homePath?.contains("://") == true
}
