/*
 * Supplies the editor for GalveVanVirtualFile tabs, hiding the default text editor and showing the
 * browser component that the file holds. The editor object keeps no state of its own: it reports
 * itself never modified and always valid, and it ignores state changes and listeners. Its dispose
 * does nothing, so the browser's lifetime stays with whatever owns the virtual file.
 */
package com.galvevan.intellij

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

class GalveVanEditorProvider : FileEditorProvider, DumbAware {
    /**
     * Only GalveVanVirtualFile gets this editor, which the casts in createEditor depend on.
     */
    override fun accept(project: Project, file: VirtualFile): Boolean = file is GalveVanVirtualFile

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        return object : UserDataHolderBase(), FileEditor {
            override fun getFile(): VirtualFile = file
            /**
             * The displayed component and the focus target are the same browser component, taken
             * from the file on each call.
             */
            override fun getComponent(): JComponent = (file as GalveVanVirtualFile).getComponent()
            override fun getPreferredFocusedComponent(): JComponent = (file as GalveVanVirtualFile).getComponent()
            override fun getName(): String = "GalveVan Dashboard"
            override fun setState(state: FileEditorState) {}
            override fun isModified(): Boolean = false
            override fun isValid(): Boolean = true
            override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
            override fun removePropertyChangeListener(listener: PropertyChangeListener) {}
            override fun dispose() {}
        }
    }

    /**
     * Type id under which the IDE records this editor kind; it differs from the display name
     * returned by getName.
     */
    override fun getEditorTypeId(): String = "GalveVanDashboardEditor"
    /**
     * HIDE_DEFAULT_EDITOR keeps any other editor for the file from opening as a second tab.
     */
    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}
