// Stand-in for the IntelliJ Platform (host IDE): a text field with a browse button.
package com.intellij.openapi.ui

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.io.File
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.filechooser.FileFilter

class TextFieldWithBrowseButton : JPanel(BorderLayout()) {
    private val textField = JTextField(40)
    private val button = JButton("...")

    var text: String
        get() = textField.text
        set(value) { textField.text = value }

    init {
        add(textField)
        add(button, BorderLayout.EAST)
    }

    /** The button opens a chooser of what the descriptor allows, and the chosen path goes into the field. */
    fun addBrowseFolderListener(project: Project?, descriptor: FileChooserDescriptor) = button.addActionListener {
        val chooser = JFileChooser(text.ifEmpty { project?.basePath }).apply {
            dialogTitle = descriptor.title
            fileSelectionMode = if (descriptor.chooseFolders) JFileChooser.DIRECTORIES_ONLY else JFileChooser.FILES_ONLY
            fileFilter = object : FileFilter() {
                override fun accept(file: File) = file.isDirectory || descriptor.fileFilter(VirtualFile(file.path))
                override fun getDescription() = descriptor.description
            }
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) text = chooser.selectedFile.path
    }
}
