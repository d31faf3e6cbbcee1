// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.openapi.vfs.VirtualFile

class JupyterRemoteVirtualFile(path: String) : VirtualFile(path)
