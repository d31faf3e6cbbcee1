// Stand-in for the host editor: only what this project calls.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.source.JavaSourceReader
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.IncorrectOperationException
import java.io.File

interface PsiElement {
  val project: Project
  val containingFile: PsiFile? get() = null
  val parent: PsiElement? get() = null
  /** Where the element is resolved from: its parent, or the host of embedded code. */
  val context: PsiElement? get() = parent
}

interface PsiPolyVariantReference

class ResolveState

/** A file of the project on disk. */
open class PsiFile(override val project: Project, val virtualFile: VirtualFile) : UserDataHolderBase(), PsiElement {
  val name: String get() = virtualFile.name
  open val text: String get() = String(virtualFile.contentsToByteArray())
  override val containingFile: PsiFile get() = this
  val viewProvider: FileViewProvider get() = FileViewProvider(this)

  override fun equals(other: Any?) = other is PsiFile && other.virtualFile == virtualFile
  override fun hashCode() = virtualFile.hashCode()
}

class PsiDirectory(override val project: Project, val virtualFile: VirtualFile) : PsiElement {
  val name: String get() = virtualFile.name

  fun findFile(name: String): PsiFile? = virtualFile.findChild(name)?.takeIf { !it.isDirectory }?.let { PsiFile(project, it) }

  /** Creates an empty file; fails when it exists or can't be written. */
  fun createFile(name: String): PsiFile {
    val file = File(virtualFile.path, name)
    if (!runCatching { file.createNewFile() }.getOrDefault(false)) throw IncorrectOperationException("Cannot create $file")
    return PsiFile(project, VirtualFile(file.path))
  }

  override fun equals(other: Any?) = other is PsiDirectory && other.virtualFile == virtualFile
  override fun hashCode() = virtualFile.hashCode()
}

class PsiManager(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? = if (file.isValid && !file.isDirectory) PsiFile(project, file) else null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}

/** A `.java` file, read by [JavaSourceReader]; names resolve through its imports, its package and the project's classes. */
class PsiJavaFile(project: Project, virtualFile: VirtualFile) : PsiFile(project, virtualFile) {
  private val reader = JavaSourceReader(this, text)
  /**
   * Includes nested classes too, named like pkg.Outer.Inner, whereas the platform's getClasses
   * gives only top-level classes.
   */
  val classes: List<PsiClass> get() = reader.classes
  val importedNames: List<String> get() = reader.imports.filter { !it.endsWith(".*") }

  fun resolve(name: String): String {
    if (name.first().isLowerCase() && '.' !in name) return name
    val first = name.substringBefore('.')
    reader.imports.find { it.endsWith(".$first") }?.let { return it + name.removePrefix(first) }
    if ("." in name && name.first().isLowerCase()) return name
    if (first in JAVA_LANG) return "java.lang.$name"
    val local = if (reader.packageName.isEmpty()) name else "${reader.packageName}.$name"
    if (JavaPsiFacade.getInstance(project).findClass(local, GlobalSearchScope.projectScope(project)) != null) return local
    return reader.imports.find { it.endsWith(".*") }?.let { it.dropLast(1) + name } ?: local
  }

  private companion object {
    val JAVA_LANG = setOf("String", "Object", "Integer", "Long", "Short", "Byte", "Double", "Float", "Boolean", "Character",
                          "Number", "Enum", "Record", "Override", "Deprecated", "Iterable", "Comparable", "Void", "Class")
  }
}

/** A type as written, its names resolved in [file]. */
class PsiType(val written: String, val parameters: List<PsiType>, private val file: PsiJavaFile?) {
  val canonicalText: String by lazy {
    val base = written.removeSuffix("[]".repeat(written.count { it == '[' }))
    (file?.resolve(base) ?: base) + (if (parameters.isEmpty()) "" else parameters.joinToString(", ", "<", ">") { it.canonicalText }) +
    written.substring(base.length)
  }
}

/** An annotation; attribute values are the literal's text (strings unquoted), `value` when the name is null. */
class PsiAnnotation(private val written: String, private val values: Map<String, String>, private val file: PsiJavaFile) {
  val qualifiedName: String by lazy { file.resolve(written) }

  /**
   * Returns the literal's text rather than a PsiAnnotationMemberValue, and null for an attribute
   * left unset, whereas the platform falls back to the annotation's declared default.
   */
  fun findAttributeValue(name: String?): String? = values[name ?: "value"]
}

interface PsiModifierListOwner : PsiElement {
  val annotations: List<PsiAnnotation>

  fun getAnnotation(qualifiedName: String): PsiAnnotation? = annotations.find { it.qualifiedName == qualifiedName }
  fun hasAnnotation(qualifiedName: String): Boolean = getAnnotation(qualifiedName) != null
}

class PsiField(override val project: Project, val type: PsiType, val name: String, override val annotations: List<PsiAnnotation>,
               private val modifiers: Set<String>) : PsiModifierListOwner {
  /**
   * Sees only the modifiers written in the source, so an interface field reads as neither static
   * nor final; the platform's hasModifierProperty counts implicit modifiers too.
   */
  fun hasModifierProperty(name: String): Boolean = name in modifiers
}

/** A class of the project's sources, or, with no [containingFile], a library class the sources import. */
class PsiClass(override val project: Project, override val containingFile: PsiJavaFile?, val qualifiedName: String,
               val isInterface: Boolean = false, val isRecord: Boolean = false, override val annotations: List<PsiAnnotation> = emptyList(),
               val superTypes: List<PsiType> = emptyList()) : UserDataHolderBase(), PsiModifierListOwner {
  val name: String get() = qualifiedName.substringAfterLast('.')
  val fields: MutableList<PsiField> = mutableListOf()
}

class SmartPsiElementPointer<E : PsiElement>(val element: E?) {
  val project: Project? get() = element?.project
}

/** Finds the project's classes, read afresh when their file changes, and the library classes the sources import. */
class JavaPsiFacade(private val project: Project) {
  private val files = HashMap<String, Pair<String, PsiJavaFile>>()

  /**
   * With libraries in scope, a name that no source declares gives a bare class with no file,
   * fields or annotations, and only when a source imports that exact name; the platform reads
   * library classes from their compiled files.
   */
  fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? =
    classes(scope).find { it.qualifiedName == qualifiedName }
    ?: if (scope.includesLibraries && javaFiles(scope).any { qualifiedName in it.importedNames }) PsiClass(project, null, qualifiedName) else null

  fun classes(scope: GlobalSearchScope): List<PsiClass> = javaFiles(scope).flatMap { it.classes }

  private fun javaFiles(scope: GlobalSearchScope): List<PsiJavaFile> = synchronized(files) {
    File(project.basePath).walkTopDown().onEnter { it.name !in setOf("target", "build", "out", "node_modules") && !it.name.startsWith(".") }
      .filter { it.isFile && it.extension == "java" }
      .map { VirtualFile(it.path) }.filter { scope.contains(it) }
      .map { file ->
        val stamp = "${file.timeStamp}:${file.length}"
        files[file.path]?.takeIf { it.first == stamp }?.second ?: PsiJavaFile(project, file).also { files[file.path] = stamp to it }
      }
      .toList()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JavaPsiFacade = project.getService(JavaPsiFacade::class.java)
  }
}

/** The trees of a file's languages; here a file has one tree, whatever language is asked for. */
class FileViewProvider(private val file: PsiFile) {
  fun getPsi(language: Language): PsiFile? = file
}
