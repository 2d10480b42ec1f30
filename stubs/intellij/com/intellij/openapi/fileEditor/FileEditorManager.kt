// Stand-in for the IntelliJ Platform (host IDE): the editor tabs of a project.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea

class FileEditorManager(private val project: Project) {
    val providers = mutableListOf<FileEditorProvider>()
    val tabs = JTabbedPane()
    private val editors = mutableListOf<FileEditor>()

    fun isFileOpen(file: VirtualFile): Boolean = editors.any { it.getFile() == file }

    /** Selects the file's tab, or opens one with the first provider that accepts the file, else as plain text. */
    fun openFile(file: VirtualFile, focusEditor: Boolean): FileEditor {
        // Only the first accepting provider's editor is opened, and its policy is ignored; the
        // platform's openFile returns an array with an editor for each accepting provider.
        val editor = editors.find { it.getFile() == file }
            ?: (providers.find { it.accept(project, file) }?.createEditor(project, file) ?: TextEditor(file)).also {
                editors += it
                tabs.addTab(it.getName(), it.getComponent())
            }
        tabs.selectedComponent = editor.getComponent()
        if (focusEditor) editor.getPreferredFocusedComponent()?.requestFocusInWindow()
        return editor
    }

    fun closeSelectedFile() {
        if (tabs.selectedIndex < 0) return
        editors.removeAt(tabs.selectedIndex).dispose()
        tabs.removeTabAt(tabs.selectedIndex)
    }

    companion object {
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}

class TextEditor(private val file: VirtualFile) : FileEditor {
    val textArea = JTextArea(File(file.path).readText())
    private val component = JScrollPane(textArea)

    override fun getFile() = file
    override fun getComponent() = component
    override fun getPreferredFocusedComponent() = textArea
    override fun getName() = file.name
}

class OpenFileDescriptor(private val project: Project, private val file: VirtualFile, private val line: Int, private val column: Int) {
    fun navigate(requestFocus: Boolean) {
        val textArea = (FileEditorManager.getInstance(project).openFile(file, requestFocus) as? TextEditor)?.textArea ?: return
        textArea.caretPosition = textArea.getLineStartOffset(line) + column
    }
}
