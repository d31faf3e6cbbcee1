// Jobs of the JavaScript dialects part.
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.xml.XmlElement

fun dialectsJobs() = mapOf(
  "js-dialect" to Job("js-dialect <file> [registered-language…]  (the dialect handlers picked for the file and an XML leaf in it)", ::jsDialect),
)

/**
 * This factory only remembers the language it was registered for, so the output can tell it apart
 * from the default factory.
 */
private class RegisteredFactory(val language: String) : JSDialectSpecificHandlersFactory()

/**
 * Registers one factory per named language, then asks which factory serves the file and an XML
 * leaf inside it. It prints the handlers each factory yields and finally unregisters all of them.
 */
private fun jsDialect(args: List<String>) {
  val vFile = LocalFileSystem.getInstance().findFileByPath(args[0]) ?: error("no file ${args[0]}")
  // Every registration is tied to this disposable, so disposing it at the end removes all of them
  // together.
  val plugin = Disposer.newDisposable("dialect plug-ins")
  for (language in args.drop(1)) {
    // The extension point is looked up by its name, and each language gets its own factory
    // instance carrying that language.
    ExtensionPointName<LanguageExtensionPoint<JSDialectSpecificHandlersFactory>>("JavaScript.dialectSpecificHandlersFactory")
      .registerExtension(LanguageExtensionPoint(language, RegisteredFactory(language)), plugin)
  }
  val file = PsiFile(Project(vFile.parent!!.path), vFile)
  // The leaf is an anonymous element in the same file that is also an XmlElement, so the lookup
  // can answer differently for it than for the file.
  for ((what, element) in listOf("file" to file, "XML leaf" to object : LeafPsiElement(file), XmlElement {})) {
    val factory = JSDialectSpecificHandlersFactory.forElement(element)
    // Any factory that is not a RegisteredFactory is printed as "default".
    println("$what: factory ${(factory as? RegisteredFactory)?.let { "registered for ${it.language}" } ?: "default"}")
    println("  type evaluator: ${factory.newTypeEvaluator(JSEvaluateContext(file)).javaClass.name}")
    println("  type guard: ${factory.createTypeGuard(element).javaClass.name}")
    // The processor is created with no name and with a callback that accepts every result.
    println("  resolve processor: ${factory.createJSResolveProcessorEx(null, element) { _, _ -> true }.javaClass.name}")
    println("  strictNullChecks: ${factory.strictNullChecks(element)}")
  }
  Disposer.dispose(plugin)
}
