// Stand-in for the JavaScript plug-in: only what this project calls.
package com.intellij.lang.typescript.tsconfig

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.psi.PsiFile

class TypeScriptConfig(private val compilerOptions: JsonObject) {
  fun strictNullChecks(): Boolean = (compilerOptions["strictNullChecks"] ?: compilerOptions["strict"])?.asBoolean == true
}

object TypeScriptConfigUtil {
  /** The nearest `tsconfig.json` in the file's folder or above it. */
  @JvmStatic
  fun getConfigForPsiFile(file: PsiFile?): TypeScriptConfig? {
    val config = generateSequence(file?.virtualFile?.parent) { it.parent }.firstNotNullOfOrNull { it.findChild("tsconfig.json") } ?: return null
    val json = JsonParser.parseString(String(config.contentsToByteArray())).asJsonObject
    // Options inherited through extends are not read, though TypeScript applies them.
    return TypeScriptConfig(json.getAsJsonObject("compilerOptions") ?: JsonObject())
  }
}
