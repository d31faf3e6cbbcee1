// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.javascript.index

import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData
import com.intellij.psi.PsiFile

class JSIndexContentBuilder

class JSCustomIndexer(val file: PsiFile, val indexBuilder: JSIndexContentBuilder)

class JSFileCachedDataEvaluator(val outCachedData: JSFileCachedData)
