// Stand-in for the IntelliJ Platform (the host, which can't be had here): TemplateManager with the members Cod3 calls.
package com.intellij.codeInsight.template

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Runs live templates in editors. The stand-in has no live templates, so none is ever active. */
class TemplateManager private constructor() {
    fun getActiveTemplate(editor: Editor): Template? = null

    companion object {
        private val instance = TemplateManager()

        @JvmStatic
        fun getInstance(project: Project): TemplateManager = instance
    }
}
