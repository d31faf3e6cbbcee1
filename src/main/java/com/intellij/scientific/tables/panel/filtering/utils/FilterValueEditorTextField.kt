package com.intellij.scientific.tables.panel.filtering.utils

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.ui.EditorTextField

/** The value editor of a filter row. */
class FilterValueEditorTextField(document: Document, project: Project) : EditorTextField(document, project)
