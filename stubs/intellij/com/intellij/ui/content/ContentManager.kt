// Stand-in for the IntelliJ Platform (host IDE): the contents of a tool window.
package com.intellij.ui.content

import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JPanel

class Content(val component: JComponent)

class ContentManager {
    val component = JPanel(GridLayout(0, 1))
    val contents = mutableListOf<Content>()

    fun addContent(content: Content) {
        contents += content
        component.add(content.component)
        component.revalidate()
    }
}

object ContentFactory {
    fun getInstance() = this

    fun createContent(component: JComponent, displayName: String, isLockable: Boolean) = Content(component)
}
