/*
 * Adds a header-based API versioning property to a module's Spring Boot config file, first
 * choosing or creating that file. addBasicConfiguration looks up the module's default config
 * files: with one file it edits it, with none it asks for a file type and creates
 * application.properties or application.yaml in the first resource root, and with several it asks
 * for a type and edits the first matching file. Popups are shown on the EDT from the service's
 * coroutine scope. Every edit runs inside a write command action and ends in
 * addBasicVersioningConfig.
 */
package com.intellij.spring.boot.mvc.apiversioning

import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.spring.boot.model.SpringBootConfigurationFileService
import com.intellij.spring.boot.model.SpringBootModelConfigFileContributor
import com.intellij.spring.boot.mvc.SpringBootMvcBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jps.model.java.JavaResourceRootType

/**
 * Project-level service; cs is the scope in which all popup and write work is launched, so
 * addBasicConfiguration returns before any edit happens.
 */
@Service(Service.Level.PROJECT)
@VisibleForTesting
class SpringBootMvcApiVersioningSupportFixService(private val project: Project, val cs: CoroutineScope) {

  companion object {
    fun getInstance(project: Project): SpringBootMvcApiVersioningSupportFixService {
      return project.service<SpringBootMvcApiVersioningSupportFixService>()
    }
  }

  fun addBasicConfiguration(module: Module) {
    val configFileService = SpringBootConfigurationFileService.getInstance()

    val defaultConfigFiles = configFileService.findConfigFiles(module, emptySet(), false, true)

    when (defaultConfigFiles.size) {
      0 -> {
        cs.launch {
          withContext(Dispatchers.EDT) {
            ConfigFileTypeChooserPopup.show(module) { selectedFileType ->
              createConfigFileAndConfigureVersioning(module, selectedFileType)
            }
          }
        }
      }

      1 -> {
        val file = defaultConfigFiles.firstOrNull() ?: return
        runAddingBasicVersioningConfig(file)
      }

      else -> {
        cs.launch {
          withContext(Dispatchers.EDT) {
            // If no found file matches the chosen type, for example yaml picked while only
            // application.properties exists, nothing is changed.
            ConfigFileTypeChooserPopup.show(module) { selectedFileType ->
              val file = defaultConfigFiles.firstOrNull { vFile -> isMatchingFileType(vFile, selectedFileType) } ?: return@show

              runAddingBasicVersioningConfig(file)
            }
          }
        }
      }
    }
  }

  /**
   * The chosen type is compared case-insensitively but the extension exactly, so "YAML" matches
   * app.yml while a file ending in .YML does not.
   */
  private fun isMatchingFileType(vFile: VirtualFile, fileType: String): Boolean =
    when (fileType.lowercase()) {
      "properties" -> vFile.extension == "properties"
      "yaml" -> vFile.extension == "yaml" || vFile.extension == "yml"
      else -> false
    }

  private fun createConfigFileAndConfigureVersioning(module: Module, fileType: String) {
    cs.launch {
      writeCommandAction(project, SpringBootMvcBundle.message("spring.boot.api.versioning.configure.command")) {
        // Creates the config file of the chosen type in the module's first resource root
        val resourceRoot = ModuleRootManager.getInstance(module).getSourceRoots(JavaResourceRootType.RESOURCE).firstOrNull()
                           ?: return@writeCommandAction
        // Any type other than yaml, in any letter case, falls back to properties.
        val extension = if (fileType.lowercase() == "yaml") "yaml" else "properties"
        // An existing application file with this name is reused rather than replaced.
        val configFile = resourceRoot.findOrCreateChildData(this@SpringBootMvcApiVersioningSupportFixService, "application.$extension")
        addBasicVersioningConfig(configFile)
      }
    }
  }

  private fun runAddingBasicVersioningConfig(vFile: VirtualFile) {
    cs.launch {
      writeCommandAction(project, SpringBootMvcBundle.message("spring.boot.api.versioning.configure.command")) {
        addBasicVersioningConfig(vFile)
      }
    }
  }

  private fun addBasicVersioningConfig(vFile: VirtualFile) {
    // Files for which no contributor is found are left untouched.
    val contributor = SpringBootModelConfigFileContributor.getContributor(vFile) ?: return

    contributor.addConfiguration(vFile, "spring.mvc.apiversion.use.header", "Api-Version", project)
  }
}
