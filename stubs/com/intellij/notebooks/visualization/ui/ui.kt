// Stand-in for the notebook plug-in: only what this project calls.
package com.intellij.notebooks.visualization.ui

enum class ProgressStatus { NOT_STARTED, STOPPED_OK, STOPPED_ERROR }
