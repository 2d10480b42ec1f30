/*
 * Drives the plugin end to end through the example's Plugin against a temporary project folder,
 * covering settings persistence, the dashboard action and tool window, links from the page opening
 * files, which executable gets launched, and disabling without a project. Each test builds a
 * Project on the @TempDir folder and writes the plugin's settings straight into
 * GalveVanSettingsService's state. Swing is touched only through onEdt, which rethrows a block's
 * exception on the test thread, and asynchronous results are polled by waitFor for up to 20
 * seconds. Backends are counted as descendants of the test JVM, so the count before and after a
 * step shows whether a process started or ended.
 */
package com.galvevan.intellij

import com.galvevan.example.Plugin
import com.galvevan.intellij.settings.GalveVanSettingsService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import org.junit.jupiter.params.provider.ValueSource
import java.awt.Container
import java.io.File
import java.nio.file.Files
import javax.swing.JEditorPane
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.event.HyperlinkEvent

class GalveVanTest {
    @TempDir
    lateinit var dir: File

    /**
     * Resolved against the working directory; the settings test stores it as the server path, and
     * the executable tests link to its libs/XDependServer.
     */
    private val stubServer = File("stubs/xdepend").absolutePath

    @Test
    fun settingsPageKeepsPathsAfterReopen() {
        val project = Project(dir.path)
        val configurable = Plugin(project).configurable("GalveVan Configurations")
        // fields[0] is taken as the server path and fields[1] as the project path, as the asserts
        // below check; this rests on the order the page adds its fields, found depth-first by
        // textFields.
        val fields = textFields(configurable.createComponent()!!)
        configurable.reset()
        // Right after reset the fields equal the stored state, so nothing counts as modified.
        assertFalse(configurable.isModified())
        fields[0].text = stubServer
        fields[1].text = "${dir.path}/demo.cdproj"
        assertTrue(configurable.isModified())
        configurable.apply()
        assertFalse(configurable.isModified())
        // Only save writes the values under .idea; the new Project below starts with an empty
        // service cache and must read them back from that file.
        project.save()

        val reopened = GalveVanSettingsService.getInstance(Project(dir.path)).state
        assertEquals(stubServer, reopened.serverPath)
        assertEquals("${dir.path}/demo.cdproj", reopened.projectPath)
    }

    @Test
    fun actionShowsDashboardInOneTabUntilItIsClosed() {
        val plugin = Plugin(project(stubServer, "${dir.path}/demo.cdproj"))
        val manager = FileEditorManager.getInstance(plugin.project)
        // Measured first, so processes already running under this JVM don't upset the counts
        // below.
        val before = backends()
        val page = dashboard(plugin, false)
        assertEquals("GalveVan Dashboard", manager.tabs.getTitleAt(manager.tabs.selectedIndex))
        assertEquals(before + 1, backends())

        // Selecting another tab means the next dashboard call has to bring back the existing
        // dashboard tab: same page, still two tabs, no second backend.
        onEdt { manager.openFile(LocalFileSystem.getInstance().findFileByPath("${dir.path}/src/main.cpp")!!, true) }
        assertSame(page, dashboard(plugin, false))
        assertEquals(2, manager.tabs.tabCount)
        assertEquals(before + 1, backends())

        // Closes the dashboard tab; the action then builds a new page, and the count must return
        // to one extra, so the closed page's backend has to end while the new one runs.
        onEdt { manager.closeSelectedFile() }
        assertNotSame(page, dashboard(plugin, false))
        waitFor("the closed dashboard's backend still runs") { backends() == before + 1 }
        Disposer.dispose(plugin.project)
        waitFor("the backend outlived its project") { backends() == before }
    }

    @Test
    fun actionReturnsWhileTheBackendDoesNotAnswer() {
        Files.createDirectories(File(dir, "server").toPath())
        // /bin/sleep starts but never writes anything; the action must still return within 3
        // seconds, so any wait on the backend has to happen off the UI thread. Needs /bin/sleep
        // and permission to create symbolic links.
        Files.createSymbolicLink(File(dir, "server/XDependServer").toPath(), File("/bin/sleep").toPath())
        val plugin = Plugin(project("${dir.path}/server", "${dir.path}/demo.cdproj"))
        val started = System.currentTimeMillis()
        // Timed around onEdt, so the measurement covers everything the action does on the UI
        // thread.
        onEdt { plugin.actions.getValue("Open GalveVan Dashboard").actionPerformed(AnActionEvent(plugin.project)) }
        assertTrue(System.currentTimeMillis() - started < 3000, "the action waited for the backend on the UI thread")
    }

    @Test
    fun toolWindowShowsDashboardUntilTheProjectCloses() {
        val plugin = Plugin(project(stubServer, "${dir.path}/demo.cdproj"))
        val before = backends()
        dashboard(plugin, true)
        assertEquals(1, plugin.toolWindow("GalveVan").contentManager.contents.size)
        assertEquals(before + 1, backends())
        Disposer.dispose(plugin.project)
        waitFor("the backend outlived its project") { backends() == before }
    }

    @ParameterizedTest
    @ValueSource(booleans = [false, true])
    fun openFileMessageFromPageMovesCaretToLine(inToolWindow: Boolean) {
        val project = project(stubServer, "${dir.path}/demo.cdproj")
        val page = dashboard(Plugin(project), inToolWindow)
        val tabs = FileEditorManager.getInstance(project).tabs
        // Sends a link activation whose description is the JSON message, as the page's query
        // handlers receive it, and returns the selected tab's title with the caret's zero-based
        // line.
        fun open(payload: String): Pair<String, Int> {
            page.fireHyperlinkUpdate(HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, null,
                "{\"command\":\"OPEN_FILE\",\"payload\":\"$payload\"}"))
            return onEdt { tabs.getTitleAt(tabs.selectedIndex) to textArea(tabs.selectedComponent).run { getLineOfOffset(caretPosition) } }
        }
        // The payload's line is one-based: "main.cpp|3" puts the caret on line index 2; a missing
        // or non-numeric line gives 0, and a file that doesn't exist (none.h) leaves util.h
        // selected.
        assertEquals("main.cpp" to 2, open("${dir.path}/src/main.cpp|3"))
        assertEquals("main.cpp" to 0, open("${dir.path}/src/main.cpp"))
        assertEquals("util.h" to 1, open("${dir.path}/src/util.h|2"))
        assertEquals("util.h" to 0, open("${dir.path}/src/util.h|two"))
        assertEquals("util.h" to 0, open("${dir.path}/src/none.h|2"))
        // main.cpp and util.h, plus the dashboard tab when the action opened it; in a tool window
        // the dashboard isn't a tab, so 3 - 1 = 2.
        assertEquals(3 - (if (inToolWindow) 1 else 0), tabs.tabCount)
        // Each slash becomes two backslash characters, which the JSON string decodes to one; the
        // assert expects the already open main.cpp tab to come back with line index 1.
        if (!inToolWindow) assertEquals("main.cpp" to 1, open("${dir.path}/src/main.cpp|2".replace("/", "\\\\")))
    }

    @ParameterizedTest
    @CsvSource("false, libs/XDependServerForJava, App.JDPROJ", "false, XDependServer, demo.cdproj",
        "true, libs/XDependServerForJava, App.JDPROJ", "true, XDependServer, demo.xproj")
    /**
     * Only the link named in each row exists, pointing at the stub server's executable; if the
     * settings resolve to any other file, the page never lists the sources and dashboard fails
     * after 20 seconds.
     */
    fun dashboardRunsTheExecutableItsSettingsResolveTo(inToolWindow: Boolean, executable: String, projectFile: String) {
        val link = File(dir, "server/$executable").toPath()
        Files.createDirectories(link.parent)
        Files.createSymbolicLink(link, File("$stubServer/libs/XDependServer").toPath())
        dashboard(Plugin(project("${dir.path}/server", "${dir.path}/$projectFile")), inToolWindow)
    }

    @ParameterizedTest
    @CsvSource("stubs/xdepend, ' '", "stubs/xdepend, missing.cdproj", "missing-server, demo.cdproj")
    fun toolWindowAddsNoContentWithoutProjectOrExecutable(server: String, projectFile: String) {
        // The quoted ' ' keeps its space, so that row sets a blank, non-empty project path; the
        // other rows name a project file that doesn't exist or a server folder that doesn't exist.
        val projectPath = if (projectFile.isBlank()) projectFile else "${dir.path}/$projectFile"
        val plugin = Plugin(project(File(server).absolutePath, projectPath))
        assertEquals(0, onEdt { plugin.toolWindow("GalveVan") }.contentManager.contents.size)
    }

    @Test
    fun actionIsDisabledWithoutProject() {
        val action = Plugin(Project(dir.path)).actions.getValue("Open GalveVan Dashboard")
        // Same action instance; an event without a project must disable it, and a project with no
        // settings at all still enables it.
        val events = listOf(AnActionEvent(null), AnActionEvent(Project(dir.path))).onEach { action.update(it) }
        assertEquals(listOf(false, true), events.map { it.presentation.isEnabledAndVisible })
    }

    /** A project folder with a few sources and project files, and the plugin's settings. */
    private fun project(serverPath: String, projectPath: String): Project {
        // main.cpp has three lines and util.h two, so the line numbers used by the open-file test
        // exist; the three project files are created empty.
        File(dir, "src").mkdirs()
        File(dir, "src/main.cpp").writeText("#include <stdio.h>\n#include \"util.h\"\nint main() { return 0; }\n")
        File(dir, "src/util.h").writeText("#pragma once\n#include <string>\n")
        listOf("demo.cdproj", "App.JDPROJ", "demo.xproj").forEach { File(dir, it).createNewFile() }
        return Project(dir.path).also {
            // Written into the service instance and never saved, so only this Project object sees
            // these settings.
            GalveVanSettingsService.getInstance(it).state.apply { this.serverPath = serverPath; this.projectPath = projectPath }
        }
    }

    /** Runs the action, or opens the tool window, and waits for the page that lists the project's sources. */
    private fun dashboard(plugin: Plugin, inToolWindow: Boolean): JEditorPane {
        val tabs = FileEditorManager.getInstance(plugin.project).tabs
        if (!inToolWindow) onEdt { plugin.actions.getValue("Open GalveVan Dashboard").actionPerformed(AnActionEvent(plugin.project)) }
        var page: JEditorPane? = null
        waitFor("the page never listed the sources") {
            // In the tool-window case the first poll creates the window; single() throws when
            // there isn't exactly one content, and onEdt rethrows that, so the content must be
            // there right after creation rather than being waited for.
            val component = if (inToolWindow) plugin.toolWindow("GalveVan").contentManager.contents.single().component
                else tabs.selectedComponent.takeIf { tabs.selectedIndex == tabs.indexOfTab("GalveVan Dashboard") }
            // Both casts are nullable, so a missing component gives a null page, while a component
            // of another type throws ClassCastException.
            page = (component as JScrollPane?)?.viewport?.view as JEditorPane?
            "src/main.cpp" in page?.text.orEmpty()
        }
        return page!!
    }

    private fun waitFor(failure: String, condition: () -> Boolean) {
        // The condition runs on the UI thread every 100 ms until true; after 20 seconds the assert
        // fails with the given message.
        val deadline = System.currentTimeMillis() + 20_000
        while (!onEdt(condition)) {
            assertTrue(System.currentTimeMillis() < deadline, failure)
            Thread.sleep(100)
        }
    }

    /**
     * Counts every live descendant of the JVM, children and their children alike, not only
     * backends.
     */
    private fun backends() = ProcessHandle.current().descendants().count()

    private fun textArea(component: java.awt.Component) = (component as JScrollPane).viewport.view as JTextArea

    /**
     * Searches depth-first in component order, so the list keeps the order in which the page added
     * its fields.
     */
    private fun textFields(component: Container): List<TextFieldWithBrowseButton> = component.components.flatMap {
        if (it is TextFieldWithBrowseButton) listOf(it) else if (it is Container) textFields(it) else emptyList()
    }

    /**
     * invokeAndWait blocks until the block has run; runCatching keeps its exception so getOrThrow
     * rethrows it here. Calling this from the UI thread itself makes invokeAndWait throw an Error.
     */
    private fun <T> onEdt(block: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }
}
