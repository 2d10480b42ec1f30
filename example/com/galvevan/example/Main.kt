// The one short example that does the IDE's part: it reads plugin.xml, creates what it names and opens an
// IDE-like window for a project folder (default: the current folder).
package com.galvevan.example

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import org.w3c.dom.Element
import java.awt.BorderLayout
import java.awt.Dimension
import java.io.File
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import javax.xml.parsers.DocumentBuilderFactory

/** The plugin's parts as plugin.xml names them, created for one project. */
class Plugin(val project: Project) {
    /**
     * Parsed at construction from the classpath; the property initializers below run in
     * declaration order and all read descriptor through elements, so it must stay declared first.
     * A missing resource makes getResourceAsStream return null, and parse then throws
     * IllegalArgumentException.
     */
    private val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(javaClass.getResourceAsStream("/META-INF/plugin.xml"))
    /**
     * Every action class is instantiated here, keyed by its text attribute, which becomes the
     * Tools menu label; if two actions share a text, associate keeps the later one.
     */
    val actions = elements("action").associate { it.getAttribute("text") to create<AnAction>(it.getAttribute("class")) }
    /**
     * Keeps only id to class name; toolWindow creates the factory on the first request for that
     * id.
     */
    val toolWindowFactories = elements("toolWindow").associate { it.getAttribute("id") to it.getAttribute("factoryClass") }
    /**
     * One ToolWindow per id, so a factory runs at most once per Plugin for a given id.
     */
    private val toolWindows = HashMap<String, ToolWindow>()
    /**
     * Display name to class name; configurable creates a new instance on every call.
     */
    val configurables = elements("projectConfigurable").associate { it.getAttribute("displayName") to it.getAttribute("instance") }

    init {
        // Runs after the initializers above; providers are appended in document order, and
        // FileEditorManager.openFile uses the first one that accepts a file.
        elements("fileEditorProvider").forEach { FileEditorManager.getInstance(project).providers += create<FileEditorProvider>(it.getAttribute("implementation")) }
    }

    /** A tool window's content is created on its first opening. */
    fun toolWindow(id: String): ToolWindow = toolWindows.getOrPut(id) {
        // getValue throws NoSuchElementException for an id plugin.xml doesn't declare; getOrPut
        // stores the window only after the factory returns, so a factory that throws leaves
        // nothing cached and the next call tries again.
        ToolWindow().also { create<ToolWindowFactory>(toolWindowFactories.getValue(id)).createToolWindowContent(project, it) }
    }

    /** A new settings page, as each opening of the settings dialog creates. */
    fun configurable(displayName: String): Configurable = create(configurables.getValue(displayName))

    private fun elements(tag: String) = descriptor.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }

    /**
     * Class.forName throws ClassNotFoundException for an unknown name; the cast to the erased T
     * checks nothing here, so a class of the wrong type fails with ClassCastException where the
     * caller first uses it as that type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> create(className: String): T = project.instantiateClass(Class.forName(className)) as T
}

fun main(args: Array<String>) {
    // With no argument, started in /home/u/work, the base path is /home/u/work; with "../x" it is
    // /home/u/x after normalize.
    val project = Project(File(args.getOrElse(0) { "." }).absoluteFile.normalize().path)
    // Built on the main thread before the window, so errors in plugin.xml surface before any UI
    // exists.
    val plugin = Plugin(project)
    SwingUtilities.invokeLater {
        val frame = JFrame("GalveVan - ${project.basePath}")
        val side = JPanel(BorderLayout())
        val tools = JMenu("Tools")
        // Each action registers its own MenuListener on the shared Tools menu, so every opening of
        // the menu calls update on every action with a fresh event and enables each item from that
        // event's presentation.
        plugin.actions.forEach { (text, action) ->
            val item = JMenuItem(text).apply { addActionListener { action.actionPerformed(AnActionEvent(project)) } }
            tools.add(item)
            tools.addMenuListener(object : MenuListener {
                override fun menuSelected(e: MenuEvent) {
                    item.isEnabled = AnActionEvent(project).also { action.update(it) }.presentation.isEnabledAndVisible
                }
                override fun menuDeselected(e: MenuEvent) {}
                override fun menuCanceled(e: MenuEvent) {}
            })
        }
        val settings = JMenu("Settings")
        plugin.configurables.keys.forEach { name ->
            settings.add(JMenuItem(name)).addActionListener {
                // A fresh configurable for each opening; createComponent runs before reset so that
                // reset can fill the fields it has just built, the same order the test uses.
                val configurable = plugin.configurable(name)
                val component = configurable.createComponent()
                configurable.reset()
                val answer = JOptionPane.showConfirmDialog(frame, component, name, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                // Cancel or closing the dialog discards the edits; on OK with changes, apply
                // stores them into the service's state and save writes every @State service under
                // .idea.
                if (answer == JOptionPane.OK_OPTION && configurable.isModified()) {
                    configurable.apply()
                    project.save()
                }
            }
        }
        val window = JMenu("Window")
        plugin.toolWindowFactories.keys.forEach { id ->
            window.add(JMenuItem("Tool Window $id")).addActionListener {
                // The side panel holds one tool window at a time; the replaced one stays cached in
                // Plugin and comes back with its content unchanged.
                side.removeAll()
                side.add(plugin.toolWindow(id).contentManager.component)
                frame.revalidate()
            }
        }
        // Removes the selected tab, whether the dashboard or a source file, and disposes its
        // editor; with no tab open nothing happens.
        window.add(JMenuItem("Close Editor Tab")).addActionListener { FileEditorManager.getInstance(project).closeSelectedFile() }
        frame.jMenuBar = JMenuBar().apply { add(tools); add(settings); add(window) }
        frame.add(FileEditorManager.getInstance(project).tabs)
        // BorderLayout uses the 500 px width for the east side and ignores the 0 height,
        // stretching the panel to the frame's height.
        frame.add(side.apply { preferredSize = Dimension(500, 0) }, BorderLayout.EAST)
        frame.setSize(1400, 850)
        // Closing the frame exits the JVM, which runs the shutdown hooks that destroy processes
        // started through OSProcessHandler.
        frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
        frame.isVisible = true
    }
}
