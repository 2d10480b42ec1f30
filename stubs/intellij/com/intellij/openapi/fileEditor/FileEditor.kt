// Stand-in for the IntelliJ Platform (host IDE): file editors and their providers.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

interface FileEditor {
    fun getFile(): VirtualFile
    fun getComponent(): JComponent
    fun getPreferredFocusedComponent(): JComponent? = getComponent()
    fun getName(): String
    fun setState(state: FileEditorState) {}
    fun isModified(): Boolean = false
    fun isValid(): Boolean = true
    fun addPropertyChangeListener(listener: PropertyChangeListener) {}
    fun removePropertyChangeListener(listener: PropertyChangeListener) {}
    /**
     * An empty default here; the platform's FileEditor is a Disposable, which requires dispose.
     */
    fun dispose() {}
}

interface FileEditorState

enum class FileEditorPolicy { HIDE_DEFAULT_EDITOR }

interface FileEditorProvider {
    fun accept(project: Project, file: VirtualFile): Boolean
    fun createEditor(project: Project, file: VirtualFile): FileEditor
    fun getEditorTypeId(): String
    fun getPolicy(): FileEditorPolicy
}
