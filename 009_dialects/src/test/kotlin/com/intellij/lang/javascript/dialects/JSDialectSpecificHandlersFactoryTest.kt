package com.intellij.lang.javascript.dialects

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.lang.javascript.psi.JSExportScopeProvider
import com.intellij.lang.javascript.psi.types.guard.JavaScriptTypeGuard
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.ResolveState
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.xml.XmlElement
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class JSDialectSpecificHandlersFactoryTest {
  @TempDir
  lateinit var dir: File
  private val project by lazy { Project(dir.path) }
  private val factory = JSDialectSpecificHandlersFactory.forLanguage(null)

  private fun file(path: String, text: String = "") = PsiFile(project, VirtualFile(File(dir, path).apply { parentFile.mkdirs(); writeText(text) }.path))

  private open inner class Element(override val parent: PsiElement?, override val context: PsiElement? = parent) : JSElement {
    override val project get() = this@JSDialectSpecificHandlersFactoryTest.project
  }

  @Test
  fun `registered factory is picked for its dialect, else the default`() {
    val plugin = Disposer.newDisposable()
    val ts = object : JSDialectSpecificHandlersFactory() {}
    ExtensionPointName<LanguageExtensionPoint<JSDialectSpecificHandlersFactory>>("JavaScript.dialectSpecificHandlersFactory")
      .registerExtension(LanguageExtensionPoint("TypeScript", ts), plugin)
    try {
      val tsFile = file("a.ts")
      assertSame(ts, JSDialectSpecificHandlersFactory.forElement(tsFile))
      assertSame(factory, JSDialectSpecificHandlersFactory.forElement(file("a.js")))
      assertSame(factory, JSDialectSpecificHandlersFactory.forElement(null))
      assertSame(ts, JSDialectSpecificHandlersFactory.forLanguage(Language("TypeScript")))
      assertSame(factory, JSDialectSpecificHandlersFactory.forLanguage(Language("ActionScript")))
      val html = file("a.html")
      assertSame(ts, JSDialectSpecificHandlersFactory.forElement(object : LeafPsiElement(tsFile), XmlElement {
        override val containingFile get() = html
      }))
      assertSame(factory, JSDialectSpecificHandlersFactory.forElement(object : LeafPsiElement(tsFile) {
        override val containingFile get() = html
      }))
    }
    finally {
      Disposer.dispose(plugin)
    }
  }

  @Test
  fun `strict null checks only for TypeScript with the option on`() {
    assertFalse(factory.strictNullChecks(file("js/a.js")))
    assertFalse(factory.strictNullChecks(file("none/a.ts")))
    file("on/tsconfig.json", """{"compilerOptions": {"strictNullChecks": true}}""")
    assertTrue(factory.strictNullChecks(file("on/src/a.ts")))
    file("strict/tsconfig.json", """{"compilerOptions": {"strict": true}}""")
    assertTrue(factory.strictNullChecks(file("strict/a.ts")))
    file("off/tsconfig.json", """{"compilerOptions": {"strict": true, "strictNullChecks": false}}""")
    assertFalse(factory.strictNullChecks(file("off/a.ts")))
    assertFalse(factory.strictNullChecks(file("on/a.js")))
  }

  @Test
  fun `type guard by dialect, export scope and resolve processor`() {
    assertEquals(TypeScriptTypeGuard::class.java, factory.createTypeGuard(file("a.ts")).javaClass)
    assertInstanceOf(JavaScriptTypeGuard::class.java, factory.createTypeGuard(file("a.js")))

    val block = object : Element(file("a.html")), JSEmbeddedContent {}
    val provided = Element(null)
    assertSame(provided, factory.getExportScope(object : Element(null), JSExportScopeProvider {
      override val contextExportScope = provided
    }))
    assertNull(factory.getExportScope(file("b.js")))
    assertNull(factory.getExportScope(block))
    assertSame(block, factory.getExportScope(Element(Element(null), context = Element(block))))
    assertNull(factory.getExportScope(Element(block, context = null)))

    val seen = mutableListOf<PsiElement>()
    val processor = factory.createJSResolveProcessorEx("x", provided) { element, _ -> seen.add(element); element === block }
    assertTrue(processor.execute(block, ResolveState()))
    assertFalse(processor.execute(provided, ResolveState()))
    assertEquals(listOf(block, provided), seen)
  }
}
