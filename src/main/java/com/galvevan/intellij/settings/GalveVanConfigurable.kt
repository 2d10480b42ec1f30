/*
 * Builds the project settings page where the backend server directory and the project file are
 * chosen, and keeps it in step with GalveVanSettingsService. The platform calls createComponent to
 * build the form, reset to fill it from stored state, isModified to compare, and apply to write
 * the field text back into that state object. Values are stored untrimmed; the action trims them
 * when it reads them.
 */
package com.galvevan.intellij.settings

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

class GalveVanConfigurable(private val project: Project) : Configurable {
    /**
     * The service is taken once, at construction. apply writes into the state object the service
     * returns, and that object is what gets saved.
     */
    private val settingsService = GalveVanSettingsService.getInstance(project)

    // 使用 IntelliJ 官方 UI 壳类作为内层基座
    private val serverPathField = TextFieldWithBrowseButton()
    private val projectPathField = TextFieldWithBrowseButton()

    override fun getDisplayName(): String = "GalveVan Configurations"

    override fun createComponent(): JComponent {
        val folderDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
            .withTitle("Select GalveVan Server Directory")
            .withDescription("Choose the root folder containing the backend executables and libs.")
        // The server field accepts a folder, and the action then searches inside it for the
        // executable.
        serverPathField.addBrowseFolderListener(project, folderDescriptor)
        

        val singleFileDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor()
            .withTitle("Select GalveVan Project File")
            .withDescription("Choose a .cdproj or .jdproj file.")
        // The extension check is case-insensitive, so DEMO.JDPROJ is accepted too. A file with no
        // extension is rejected.
        val projectDescriptor = singleFileDescriptor.withFileFilter { it.extension?.lowercase() == "cdproj" || it.extension?.lowercase() == "jdproj" }
        projectPathField.addBrowseFolderListener(project, projectDescriptor)

        // 呼叫原生 IntelliJ DSL Builder 创建现代平铺排版
        return panel {
            // 创建带标题的分组
            group("Path Configurations") {
                row("Backend Server Path:") {
                    cell(serverPathField)
                        .align(AlignX.FILL) // 自动填充当前空格
                }
                row("Project File Path:") {
                    cell(projectPathField)
                        .align(AlignX.FILL) // 自动填充当前空格
                }
            }
        }
    }

    override fun isModified(): Boolean {
        val state = settingsService.state
        // Raw text is compared, so added spaces alone count as a change.
        return serverPathField.text != state.serverPath || projectPathField.text != state.projectPath
    }

    override fun apply() {
        val state = settingsService.state
        state.serverPath = serverPathField.text
        state.projectPath = projectPathField.text
    }

    override fun reset() {
        val state = settingsService.state
        serverPathField.text = state.serverPath
        projectPathField.text = state.projectPath
    }
}
