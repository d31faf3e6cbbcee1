/*
 * Helpers for Python notebooks. They check a notebook's language, map a cell to a debugger source
 * position at its first line, find the Python-dialect PSI of a notebook, and test whether an
 * editor shows a given notebook. The pointer-based overload resolves the pointer and then calls
 * the interval-based one.
 */
package com.intellij.jupyter.py.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.py.debugger.JupyterCellSourcePosition
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.xdebugger.XDebuggerUtil
import com.jetbrains.python.PythonLanguage

/**
 * Returns false for a null receiver or a file with no notebook. isKindOf also accepts languages
 * derived from Python.
 */
fun BackedNotebookVirtualFile?.isPythonNotebook(): Boolean = this?.notebookOrNull?.language?.isKindOf(PythonLanguage.INSTANCE) ?: false

/**
 * Returns [JupyterCellSourcePosition] for interval in jupyter file.
 */
fun getCellPositionForJupyterCell(file: VirtualFile, cell: NotebookCellLines.Interval): JupyterCellSourcePosition? {
  val cellLines = cell.lines
  val startPosition = XDebuggerUtil.getInstance().createPosition(file, cellLines.first) ?: return null
  return JupyterCellSourcePosition(startPosition)
}

/**
 * Returns [JupyterCellSourcePosition] for [NotebookIntervalPointer] in jupyter file.
 */
fun getCellPositionForJupyterCell(file: VirtualFile, cell: NotebookIntervalPointer): JupyterCellSourcePosition? {
  // Returns null when the pointer no longer gives an interval.
  val interval = cell.get() ?: return null
  return getCellPositionForJupyterCell(file, interval)
}

fun getPythonJupyterPsiFile(project: Project, originalFile: VirtualFile): PsiFile? {
  // Callers must hold read access, otherwise the assertion fails.
  ThreadingAssertions.assertReadAccess()
  if (project.isDisposed) return null
  // Each lookup below returns null at the first step that finds nothing.
  val jupyterVirtualFile = JupyterHelper.getJupyterVirtualFileByOriginalVirtualFile(originalFile) ?: return null
  val psiFile = PsiManager.getInstance(project).findFile(jupyterVirtualFile.file) ?: return null
  val viewProvider = psiFile.viewProvider
  // The view provider can hold several PSI trees; this picks the one for the Python Jupyter
  // dialect.
  return viewProvider.getPsi(JupyterPyDialect.INSTANCE)
}

/**
 * True only for a Jupyter editor whose notebook file equals the given one.
 */
fun isNotebookEditor(backedNotebookVirtualFile: BackedNotebookVirtualFile, editor: Editor) : Boolean = editor.isJupyter() && editor.getNotebookFileOrNull() == backedNotebookVirtualFile
