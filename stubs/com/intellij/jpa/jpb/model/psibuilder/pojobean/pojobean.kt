// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.psibuilder.pojobean

import com.intellij.jpa.jpb.model.core.util.Fqn
import com.intellij.jpa.jpb.model.psibuilder.common.PsiMemberInsertionPlace
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import java.io.File

class AnnotationModel(val fqn: String) {
  /** Attribute names (null: the single value) to their string values. */
  val attributes = mutableListOf<Pair<String?, String>>()
}

abstract class Annotated {
  val annotations = mutableListOf<AnnotationModel>()
}

class PojoBeanModel(val packageName: String, val className: String) : Annotated() {
  val attributes = mutableListOf<PojoBeanAttributeModel>()
  var parent: Fqn? = null
}

class PojoBeanAttributeModel(val name: String, val type: Fqn) : Annotated()

fun pojoBean(packageName: String, className: String, init: PojoBeanModel.() -> Unit) = PojoBeanModel(packageName, className).apply(init)

fun parent(model: PojoBeanModel, parent: Fqn) {
  model.parent = parent
}

fun field(name: String, type: Fqn, init: PojoBeanAttributeModel.() -> Unit = {}) = PojoBeanAttributeModel(name, type).apply(init)

fun Annotated.annotation(fqn: String, init: AnnotationModel.() -> Unit = {}) {
  annotations += AnnotationModel(fqn).apply(init)
}

fun AnnotationModel.attribute(name: String?, value: String) {
  attributes += name to value
}

/** How beans are written: as classes with, if set, a no-arguments and an all-arguments constructor. */
class PojoBeanConfiguration(val isRecord: Boolean = false, val withAllArgsConstructor: Boolean = !isRecord) {
  companion object {
    @JvmStatic
    fun guessForPsiClass(psiClass: PsiClass) = PojoBeanConfiguration(psiClass.isRecord)

    /** [withClassAnnotations] keeps the class annotations, which this writer always does. */
    @JvmStatic
    fun copyFrom(configuration: PojoBeanConfiguration, withAllArgsConstructor: Boolean, withClassAnnotations: Boolean) =
      PojoBeanConfiguration(configuration.isRecord, withAllArgsConstructor)
  }
}

class PojoBeanWriter private constructor(private val kotlin: Boolean) {
  fun writeModelToPsi(configuration: PojoBeanConfiguration, model: PojoBeanModel, directory: PsiDirectory): PsiFile {
    val imports = sortedSetOf<String>()
    val header = model.annotations.joinToString("") { annotation(it, imports) + "\n" }
    val parent = model.parent?.let { type(it, imports) }
    val name = model.className
    val members = model.attributes.joinToString("\n") { member(it, imports) }
    val body = if (kotlin) {
      "${header}open class $name${parent?.let { " : $it()" } ?: ""} {\n$members}\n"
    } else {
      val fields = model.attributes.map { "${type(it.type, imports)} ${it.name}" }
      val constructors = if (configuration.withAllArgsConstructor && fields.isNotEmpty()) {
        "\n    public $name() {\n    }\n\n    public $name(${fields.joinToString(", ")}) {\n" +
        model.attributes.joinToString("") { "        this.${it.name} = ${it.name};\n" } + "    }\n"
      } else ""
      "${header}public class $name${parent?.let { " extends $it" } ?: ""} {\n$members$constructors}\n"
    }
    val text = source(model.packageName, imports.filter { it.substringBeforeLast('.') != model.packageName }, body)
    val file = File(directory.virtualFile.path, "$name.${if (kotlin) "kt" else "java"}")
    file.writeText(text)
    return directory.findFile(file.name)!!
  }

  fun addAttribute(configuration: PojoBeanConfiguration, psiClass: PsiClass, attribute: PojoBeanAttributeModel, insertionPlace: PsiMemberInsertionPlace?) {
    val file = File(psiClass.containingFile!!.virtualFile.path)
    val text = file.readText()
    val imports = sortedSetOf<String>()
    val member = "\n" + member(attribute, imports)
    val end = text.lastIndexOf('}')
    val withMember = text.substring(0, end).trimEnd() + "\n" + member + text.substring(end)
    val newImports = imports.filter { "import $it" !in text && it.substringBeforeLast('.') != psiClass.qualifiedName.substringBeforeLast('.') }.joinToString("") { "import $it${if (kotlin) "" else ";"}\n" }
    val at = Regex("^(package|import) .*\\n", RegexOption.MULTILINE).findAll(withMember).lastOrNull()?.range?.last?.plus(1) ?: 0
    file.writeText(withMember.substring(0, at) + newImports + withMember.substring(at))
  }

  private fun source(packageName: String, imports: Collection<String>, body: String): String {
    val semicolon = if (kotlin) "" else ";"
    return (if (packageName.isEmpty()) "" else "package $packageName$semicolon\n\n") +
           (if (imports.isEmpty()) "" else imports.joinToString("") { "import $it$semicolon\n" } + "\n") + body
  }

  private fun member(attribute: PojoBeanAttributeModel, imports: MutableSet<String>): String {
    val annotations = attribute.annotations.joinToString("") { "    " + annotation(it, imports) + "\n" }
    return annotations + if (kotlin) "    var ${attribute.name}: ${type(attribute.type, imports)}? = null\n"
    else "    private ${type(attribute.type, imports)} ${attribute.name};\n"
  }

  /** The annotation as written, its outer class (for a nested one like `Embedded.Nullable`) imported. */
  private fun annotation(annotation: AnnotationModel, imports: MutableSet<String>): String {
    val segments = annotation.fqn.split('.')
    val top = segments.indexOfFirst { it.first().isUpperCase() }
    imports += segments.take(top + 1).joinToString(".")
    val values = annotation.attributes.map { (name, value) -> (if (name == null) "" else "$name = ") + "\"$value\"" }
    return "@" + segments.drop(top).joinToString(".") + if (values.isEmpty()) "" else values.joinToString(", ", "(", ")")
  }

  private fun type(fqn: Fqn, imports: MutableSet<String>): String {
    val full = fqn.externalFullName
    val name = if (kotlin) KOTLIN_TYPES[full] ?: fqn.className else fqn.className
    if (fqn.packageName.isNotEmpty() && fqn.packageName != "java.lang" && (!kotlin || full !in KOTLIN_TYPES)) imports += full
    return name + if (fqn.typeParameters.isEmpty()) "" else fqn.typeParameters.joinToString(", ", "<", ">") { type(it, imports) }
  }

  companion object {
    private val KOTLIN_TYPES = mapOf("java.lang.Integer" to "Int", "int" to "Int", "long" to "Long", "boolean" to "Boolean", "double" to "Double",
                                     "java.lang.Character" to "Char", "java.util.List" to "MutableList", "java.util.Set" to "MutableSet",
                                     "java.util.Map" to "MutableMap")

    @JvmStatic
    fun getInstance(project: Project, language: String): PojoBeanWriter? = when (language) {
      "JAVA" -> PojoBeanWriter(false)
      "kotlin" -> PojoBeanWriter(true)
      else -> null
    }

    @JvmStatic
    fun getInstance(psiClass: PsiClass): PojoBeanWriter? = psiClass.containingFile?.let { PojoBeanWriter(false) }
  }
}
