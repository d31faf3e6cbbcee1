/*
 * Checks how JSDialectSpecificHandlersFactory chooses a factory and what the default factory's
 * handlers do. Factories registered on the language extension point are found by language or
 * through a PSI element's file, and anything unmatched gets the shared default. The default is
 * then tested for strict null checks read from tsconfig.json files, type guards by dialect, export
 * scope lookup along element contexts, and resolve processors that report to a callback.
 */
package com.intellij.lang.javascript.dialects

import com.intellij.lang.Language
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory.forElement
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory.forLanguage
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.lang.javascript.psi.*
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.xml.XmlElement
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class JSDialectSpecificHandlersFactoryTest {
  @TempDir
  lateinit var dir: File
  /**
   * assertSame compares identity, so every fallback lookup must return this one default instance.
   */
  private val default = forLanguage(null)

  /**
   * Each call creates a new Project over the temporary folder and writes the file, making any
   * parent folders first.
   */
  private fun file(path: String, text: String = "") = PsiFile(Project(dir.path), VirtualFile(File(dir, path).apply { parentFile.mkdirs(); writeText(text) }.path))

  /**
   * A minimal element with a settable parent and context; reading project throws, so the code
   * under test must not use it.
   */
  private open class Element(override val parent: PsiElement?, override val context: PsiElement? = parent) : JSElement {
    override val project get() = error("unused")
  }

  @Test
  fun `registered factory is picked for its dialect, else the default`() {
    val plugin = Disposer.newDisposable()
    val ts = object : JSDialectSpecificHandlersFactory() {}
    // The registration is tied to the plugin disposable and is removed by disposing it at the end.
    ExtensionPointName<LanguageExtensionPoint<JSDialectSpecificHandlersFactory>>("JavaScript.dialectSpecificHandlersFactory")
      .registerExtension(LanguageExtensionPoint("TypeScript", ts), plugin)
    val tsFile = file("a.ts")
    val html = file("a.html")
    assertSame(ts, forElement(tsFile))
    assertSame(default, forElement(file("a.js")))
    assertSame(default, forElement(null))
    assertSame(ts, forLanguage(Language("TypeScript")))
    assertSame(default, forLanguage(Language("ActionScript")))
    // An XmlElement is resolved through the file given to its constructor (TypeScript), not
    // through its reported html containing file.
    assertSame(ts, forElement(object : LeafPsiElement(tsFile), XmlElement {
      override val containingFile get() = html
    }))
    // A non-XML element follows its containing file, html, and so gets the default.
    assertSame(default, forElement(object : LeafPsiElement(tsFile) {
      override val containingFile get() = html
    }))
    Disposer.dispose(plugin)
  }

  @Test
  fun `strict null checks only for TypeScript with the option on`() {
    // Without a tsconfig.json the option is off.
    assertFalse(default.strictNullChecks(file("a.ts")))
    file("on/tsconfig.json", """{"compilerOptions": {"strictNullChecks": true}}""")
    // A tsconfig.json in an ancestor folder applies to files below it.
    assertTrue(default.strictNullChecks(file("on/src/a.ts")))
    // A .js file is never strict, even under the option.
    assertFalse(default.strictNullChecks(file("on/a.js")))
    file("strict/tsconfig.json", """{"compilerOptions": {"strict": true}}""")
    // "strict": true alone also turns on strict null checks.
    assertTrue(default.strictNullChecks(file("strict/a.ts")))
  }

  @Test
  fun `type guard by dialect, export scope and resolve processor`() {
    assertEquals(TypeScriptTypeGuard::class.java, default.createTypeGuard(file("a.ts")).javaClass)
    assertNotEquals(TypeScriptTypeGuard::class.java, default.createTypeGuard(file("a.js")).javaClass)

    val block = object : Element(null), JSEmbeddedContent {}
    val provided = Element(null)
    // An export scope provider's contextExportScope is returned as it is.
    assertSame(provided, default.getExportScope(object : Element(null), JSExportScopeProvider {
      override val contextExportScope = provided
    }))
    assertNull(default.getExportScope(file("b.js")))
    assertNull(default.getExportScope(block))
    // The lookup walks contexts, not parents: the parent is provided, but the context lies inside
    // block, and block is returned.
    assertSame(block, default.getExportScope(Element(provided, context = Element(block))))
    // With a null context the lookup stops even though the parent is a block.
    assertNull(default.getExportScope(Element(block, context = null)))

    val seen = mutableListOf<PsiElement>()
    // The callback records every element it sees and accepts only block; execute returns that
    // answer.
    val processor = default.createJSResolveProcessorEx("x", null) { element, _ -> seen.add(element); element === block }
    assertTrue(processor.execute(block, ResolveState()) && !processor.execute(provided, ResolveState()))
    assertEquals(listOf(block, provided), seen)
  }
}
