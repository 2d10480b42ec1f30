// Stand-in for the IntelliJ Platform (host IDE): actions.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

abstract class AnAction {
    abstract fun actionPerformed(e: AnActionEvent)

    open fun update(e: AnActionEvent) {}
}

class AnActionEvent(val project: Project?) {
    val presentation = Presentation()
}

class Presentation {
    var isEnabledAndVisible = true
}
