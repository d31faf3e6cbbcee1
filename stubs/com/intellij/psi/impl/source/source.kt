// Stand-in for the host editor: only what this project calls.
package com.intellij.psi.impl.source

import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiField
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiType

/** A plain reader of a `.java` source: its package, imports, and classes with their annotations, supertypes and fields. */
class JavaSourceReader(private val file: PsiJavaFile, text: String) {
  private val tokens = TOKEN.findAll(text).map { it.value }.filter { !it.startsWith("//") && !it.startsWith("/*") }.toList()
  private var i = 0
  var packageName = ""
  val imports = mutableListOf<String>()
  val classes = mutableListOf<PsiClass>()

  init {
    if (at("package")) packageName = until(";")
    while (at("import")) imports += until(";").removePrefix("static")
    while (i < tokens.size) if (!at(";")) member(packageName.ifEmpty { null }, null)
  }

  private fun peek(k: Int = 0) = tokens.getOrElse(i + k) { "" }
  private fun next() = tokens.getOrElse(i++) { "" }
  private fun more(close: String) = i < tokens.size && !at(close)
  private fun at(token: String) = (peek() == token).also { if (it) i++ }
  private fun until(end: String) = buildString { while (i < tokens.size && peek() != end) append(next()) }.also { i++ }

  /** Skips a balanced group from the opening token on, or up to a top-level [stops] token. */
  private fun skip(vararg stops: String) {
    var depth = 0
    while (i < tokens.size) {
      val t = peek()
      if (depth == 0 && t in stops) return
      if (t in OPEN) depth++ else if (t in CLOSE) depth--
      i++
      if (depth == 0 && stops.isEmpty()) return
    }
  }

  private fun angles() {
    var depth = 0
    do { if (peek() == "<") depth++ else if (peek() == ">") depth--; i++ } while (depth > 0 && i < tokens.size)
  }

  private fun annotation(): PsiAnnotation {
    val name = qualified()
    val values = LinkedHashMap<String, String>()
    if (at("(")) {
      while (more(")")) {
        val key = if (peek(1) == "=") peek().also { i += 2 } else "value"
        val start = i
        skip(",", ")")
        val value = tokens.subList(start, i)
        values[key] = value.singleOrNull()?.takeIf { it.startsWith("\"") }?.let { it.substring(1, it.length - 1) } ?: value.joinToString("")
        at(",")
      }
    }
    return PsiAnnotation(name, values, file)
  }

  private fun qualified() = buildString { append(next()); while (peek() == "." && peek(1) != "." ) { i++; append('.').append(next()) } }

  private fun type(): PsiType {
    while (at("@")) annotation()
    val name = qualified()
    val parameters = mutableListOf<PsiType>()
    if (at("<")) {
      while (more(">")) {
        if (at("?") && !at("extends") && !at("super")) { at(","); continue }
        parameters += type()
        at(",")
      }
    }
    var dims = ""
    while (peek() == "[" || peek() == ".") { i += if (peek() == "[") 2 else 3; dims += "[]" }
    return PsiType(name + dims, parameters, file)
  }

  /** Reads one member or type declaration; [owner] is the enclosing package or class name, [into] the enclosing class. */
  private fun member(owner: String?, into: PsiClass?) {
    val annotations = mutableListOf<PsiAnnotation>()
    val modifiers = mutableSetOf<String>()
    while (true) {
      if (at("@")) annotations += annotation()
      else if (peek() in MODIFIERS) modifiers += next()
      else break
    }
    val kind = peek()
    if (kind in KINDS) {
      i++
      val name = next()
      if (peek() == "<") angles()
      val qualifiedName = owner?.let { "$it.$name" } ?: name
      val components = mutableListOf<PsiField>()
      if (at("(")) while (more(")")) {
        val componentAnnotations = buildList { while (at("@")) add(annotation()) }
        components += PsiField(file.project, type(), next(), componentAnnotations, setOf("private", "final"))
        at(",")
      }
      val supers = mutableListOf<PsiType>()
      while (i < tokens.size && peek() != "{") if (at("extends") || at("implements")) do supers += type() while (at(",")) else i++
      val psiClass = PsiClass(file.project, file, qualifiedName, kind == "interface", kind == "record", annotations, supers)
      psiClass.fields += components
      classes += psiClass
      // Enum constants are skipped below and never become fields, unlike the platform's PSI, whose
      // getFields() includes them.
      i++
      if (kind == "enum") { skip(";", "}"); at(";") }
      while (more("}")) member(qualifiedName, psiClass)
      return
    }
    when {
      at(";") -> {}
      peek() == "{" -> skip()
      else -> {
        if (peek() == "<") angles()
        val type = type()
        if (peek() == "(") return method()
        do {
          val name = next()
          var fieldType = type
          while (at("[")) { i++; fieldType = PsiType(fieldType.written + "[]", fieldType.parameters, file) }
          if (peek() == "(") return method()
          if (at("=")) skip(",", ";")
          into?.fields?.add(PsiField(file.project, fieldType, name, annotations, modifiers))
        } while (at(","))
        at(";")
      }
    }
  }

  private fun method() {
    skip()
    skip("{", ";")
    if (!at(";")) skip()
  }

  private companion object {
    val TOKEN = Regex("""//[^\n]*|/\*[\s\S]*?\*/|"{3}[\s\S]*?"{3}|"(?:\\.|[^"\\\n])*"|'(?:\\.|[^'\\])*'|non-sealed|[\w$]+|\S""")
    val OPEN = setOf("(", "{", "[")
    val CLOSE = setOf(")", "}", "]")
    val KINDS = setOf("class", "interface", "enum", "record")
    val MODIFIERS = setOf("public", "private", "protected", "static", "final", "abstract", "sealed", "transient", "volatile",
                          "default", "synchronized", "native", "strictfp", "non-sealed")
  }
}
