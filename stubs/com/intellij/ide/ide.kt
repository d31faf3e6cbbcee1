// Stand-in for the host editor: only what this project calls.
package com.intellij.ide

import com.intellij.psi.PsiDirectory

/** The project view the action is invoked in, with its selected folders. */
interface IdeView {
  val directories: Array<PsiDirectory>
}
