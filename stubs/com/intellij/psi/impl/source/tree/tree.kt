// Stand-in for the host editor: only what this project calls.
package com.intellij.psi.impl.source.tree

import com.intellij.psi.PsiElement

/** A token of the tree, under [parent]. */
open class LeafPsiElement(override val parent: PsiElement) : PsiElement {
  override val project get() = parent.project
  override val containingFile get() = parent.containingFile
}
