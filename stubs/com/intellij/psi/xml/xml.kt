// Stand-in for the host editor: only what this project calls.
package com.intellij.psi.xml

import com.intellij.psi.PsiElement

interface XmlElement : PsiElement
