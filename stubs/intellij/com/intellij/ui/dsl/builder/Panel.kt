// Stand-in for the IntelliJ Platform (host IDE): the UI DSL, a titled group of labelled rows.
package com.intellij.ui.dsl.builder

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

enum class AlignX { FILL }

/**
 * Returns a plain JPanel, whereas the platform's panel returns a DialogPanel.
 */
fun panel(init: Panel.() -> Unit): JPanel = JPanel(GridBagLayout()).also { Panel(it).init() }

class Panel(private val target: JPanel) {
    fun group(title: String, init: Panel.() -> Unit) {
        val group = JPanel(GridBagLayout()).apply { border = BorderFactory.createTitledBorder(title) }
        target.add(group, constraints(0, target.componentCount).apply { weightx = 1.0; fill = GridBagConstraints.HORIZONTAL })
        Panel(group).init()
    }

    fun row(label: String, init: Row.() -> Unit) {
        val y = target.componentCount
        target.add(JLabel(label), constraints(0, y))
        Row(target, y).init()
    }
}

class Row(private val target: JPanel, private val y: Int) {
    fun <T : JComponent> cell(component: T): Cell<T> {
        target.add(component, constraints(1, y).apply { weightx = 1.0 })
        return Cell(component)
    }
}

class Cell<T : JComponent>(private val component: T) {
    fun align(align: AlignX): Cell<T> {
        val layout = component.parent.layout as GridBagLayout
        layout.setConstraints(component, layout.getConstraints(component).apply { fill = GridBagConstraints.HORIZONTAL })
        return this
    }
}

private fun constraints(x: Int, y: Int) = GridBagConstraints().apply {
    gridx = x
    gridy = y
    anchor = GridBagConstraints.WEST
}
