// Stand-in for the IntelliJ Platform (host IDE): tool windows.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager

class ToolWindow {
    val contentManager = ContentManager()
}

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}
