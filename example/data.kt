// Jobs of the Spring Data part.
import com.intellij.internal.statistic.eventLog.FeatureUsageLogger
import com.intellij.jpa.jpb.model.liquibase.ns.CamelCaseToUnderscoresNamingStrategy
import com.intellij.jpa.jpb.model.model.Datatypes
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.model.EntityAttributeModel
import com.intellij.jpa.jpb.model.model.EntityModel
import com.intellij.jpa.jpb.model.model.SourceLanguage
import com.intellij.jpa.jpb.model.orm.ep.OrmMappingProvider
import com.intellij.jpa.jpb.model.orm.ep.OrmSearcher
import com.intellij.jpa.jpb.model.orm.ep.OrmUnitsProvider
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmSearcher
import com.intellij.jpa.jpb.model.orm.model.OrmUnitSettingsStore
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.spring.data.SpringDataFeatureUsagesCollector
import com.intellij.spring.data.jdbc.getSpringDataJbcRepositoriesDomainClassFqns
import com.intellij.spring.data.jdbc.jam.SpringDataJdbcTable
import com.intellij.spring.data.jdbc.orm.SpringDataJdbcOrmEntityWriter
import com.intellij.spring.data.jdbc.orm.SpringDataJdbcOrmFramework
import com.intellij.spring.data.jdbc.orm.SpringDataJdbcOrmSearcher
import com.intellij.spring.data.jdbc.orm.model.SpringDataJdbcOrmUnit
import kotlinx.coroutines.runBlocking
import java.io.File

fun dataJobs() = mapOf(
  "spring-data-entities" to Job("spring-data-entities <project-dir> [settings-class-or-package.*…]  (Spring Data JDBC entities, why, and their attributes)", ::springDataEntities),
  "spring-data-new-entity" to Job("spring-data-new-entity <project-dir> <target-dir> <java|kotlin> <a.b.Class[:table]> <name:Type[:flag…]>…  (writes an entity class)", ::springDataNewEntity),
  "spring-data-usage" to Job("spring-data-usage <parent-repository-class> <language>  (logs the completion events and prints the event log)", ::springDataUsage),
)

/**
 * Lists the Spring Data JDBC entities of the project's first module, why each is one, and its
 * attributes. Extra arguments are first added to the unit's settings.
 */
private fun springDataEntities(args: List<String>) {
  val project = Project(args[0])
  OrmSearcher.EP_NAME.registerExtension(JpaOrmSearcher(), project)
  OrmSearcher.EP_NAME.registerExtension(SpringDataJdbcOrmSearcher(), project)
  // println returns Unit, so this prints the message and ends the job when the project has no
  // module.
  val module = ModuleManager.getInstance(project).modules.firstOrNull() ?: return println("no module: the folder holds no build file")
  // The settings of the unit keyed on this module are changed in place before the units are
  // iterated, so the entities listed below reflect the added entries.
  val settings = OrmUnitSettingsStore.getInstance(project)[SpringDataJdbcOrmUnit(module)]
  // A trailing ".*" marks a package: "a.b.*" adds package "a.b", while "a.b.Order" adds that class
  // as an entity.
  args.drop(1).forEach { if (it.endsWith(".*")) settings.packages += it.removeSuffix(".*") else settings.entities += it }
  val repositoryDomains = getSpringDataJbcRepositoriesDomainClassFqns(project)
  for (unit in OrmUnitsProvider.getForFramework(SpringDataJdbcOrmFramework).getUnits(project)) {
    for (entity in unit.entities) {
      // Every entity must carry a class pointer whose element still resolves; the !! operators
      // stop the job otherwise.
      val psiClass = entity.classPsiPointer!!.element!!
      // The reasons are checked in order: an @Table annotation wins over being a repository's
      // domain class. An entity matched by neither is reported as coming from the settings.
      val why = when {
        SpringDataJdbcTable.META.getJamElement(psiClass) != null -> "@Table"
        psiClass.qualifiedName in repositoryDomains -> "repository"
        else -> "settings"
      }
      println("${psiClass.qualifiedName} (table ${OrmMappingProvider.getForFramework(SpringDataJdbcOrmFramework).getTableName(entity)}, $why)")
      entity.attributes.forEach {
        // Each attribute prints its type, then " id", " embedded" and " column NAME" only when
        // they apply. A missing type prints as "null" through the string template.
        println("  ${it.name}: ${it.typeFqn?.externalFullName}" + (if (it.isId) " id" else "") + (if (it.isEmbedded) " embedded" else "") + (it.column?.let { c -> " column $c" } ?: ""))
      }
    }
  }
}

/** Attribute flags: `id`, `embedded`, `col=NAME`, `join=COL[,COL…]`, a cardinality (`MANY_TO_ONE`…), a collection (`List`, `Set`, `Map`). */
private fun springDataNewEntity(args: List<String>) {
  val project = Project(args[0])
  // mkdirs makes sure the target folder exists before it is wrapped as a PSI directory; an
  // existing folder is left as it is.
  val target = File(args[1]).apply { mkdirs() }
  val language = SourceLanguage.valueOf(args[2].uppercase())
  // Appending "" guarantees a second element when no ":table" part is given, and empty parts
  // become null. For example, "a.b.Order" gives (a.b.Order, null) and "a.b.Order:orders" gives
  // (a.b.Order, orders).
  val (fqn, table) = (args[3].split(':') + "").map { it.ifEmpty { null } }
  // A class without a package gets an empty package name.
  val packageName = fqn!!.substringBeforeLast('.', "")
  // Without an explicit table, the table name is the lower-cased simple name, so "a.b.Order" gets
  // table "order".
  val model = EntityModel(packageName, fqn.substringAfterLast('.'), table ?: fqn.substringAfterLast('.').lowercase())
  args.drop(4).forEach { model.attributes += attribute(it, packageName) }
  val writer = SpringDataJdbcOrmEntityWriter()
  val directory = PsiDirectory(project, VirtualFile(target.path))
  // Runs the writer's suspending calls in order: first the datatype objects for the attributes,
  // then the entity class. single() requires the entity write to yield exactly one file.
  val file = runBlocking {
    writer.createDatatypeObjects(model.attributes.filterIsInstance<EntityAttributeModel>(), listOf(model), directory, language)
    writer.createEntity(model, directory, language, false).single()
  }
  println("${file.virtualFile.path}:\n${file.text}")
}

/** `name:Type[:flag…]`, its column by default (as the JPA model tools set it) the name in snake case for a plain attribute; a type `Name{attr,attr}` is a model with those attributes, `Name[A|B]` an enum. */
private fun attribute(spec: String, packageName: String): EntityAttributeModel {
  // The groups are the name, the type name, the text inside {…} for a nested model, the text
  // inside […] for an enum, and the rest as ":"-prefixed flags. For example,
  // "status:Status[NEW|DONE]:col=st" gives name status, type Status, enum text "NEW|DONE" and
  // flags ":col=st". A spec that does not match stops at !!.
  val (name, typeName, modelAttributes, enumValues, flagList) = Regex("""(\w+):([\w.]+)(?:\{(.*)}|\[(.*)])?(.*)""").matchEntire(spec)!!.destructured
  // Each flag becomes a key and a value, the value being empty when there is no "=". For example,
  // ":id:col=x" gives {id=, col=x}.
  val flags = flagList.split(':').filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=', "") }
  val type = when {
    // The regex alternation captures only one bracket form, so at most one of the enum values and
    // the model attributes is non-empty.
    enumValues.isNotEmpty() -> Datatypes.EnumDatatype("$packageName.$typeName", enumValues.split('|'))
    // A nested model is built by calling this function again on each comma-separated spec, and it
    // is marked non-persistent.
    modelAttributes.isNotEmpty() -> EntityModel(packageName, typeName, typeName.lowercase(), isPersistentEntity = false).apply {
      modelAttributes.split(',').forEach { attributes += attribute(it, packageName) }
    }
    else -> Datatypes.BasicDatatype(if ('.' in typeName || typeName.first().isLowerCase()) typeName else "java.lang.$typeName")
  }
  return EntityAttributeModel(
    name, type, isId = "id" in flags, isEmbedded = "embedded" in flags,
    column = flags["col"] ?: if (flags.keys.any { it == "embedded" || it.contains('_') }) null else CamelCaseToUnderscoresNamingStrategy.toPhysicalName(name),
    cardinality = EntityAttribute.Cardinality.entries.find { it.name in flags },
    collectionType = Datatypes.CollectionDatatype.entries.find { it.name in flags },
    joinColumns = flags["join"]?.split(',')?.associateWith { "id" }.orEmpty())
}

/**
 * Fires the two completion events for the given parent repository class and language, then prints
 * every event the logger recorded.
 */
private fun springDataUsage(args: List<String>) {
  // The project is rooted at the current folder, since no argument names one.
  val project = Project(".")
  SpringDataFeatureUsagesCollector.repositoryGeneratedEventFromCompletion(project, args[0], args[1])
  SpringDataFeatureUsagesCollector.repositoryMethodGeneratedFromCompletion(project, args[1])
  FeatureUsageLogger.events.forEach(::println)
}
