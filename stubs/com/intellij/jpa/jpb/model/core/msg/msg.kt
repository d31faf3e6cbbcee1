// Stand-in for the JPA model plug-in: only what this project calls.
package com.intellij.jpa.jpb.model.core.msg

object JpaModelBundle {
  private val messages = mapOf("EntityCreator.write.command.create" to "Create entity attributes")

  @JvmStatic
  fun message(key: String): String = messages[key] ?: key
}
