// Stand-in for the IntelliJ Platform (host IDE): what a file chooser may pick.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.vfs.VirtualFile

/**
 * One flag here; the platform's constructor takes six choice flags.
 */
class FileChooserDescriptor(val chooseFolders: Boolean) {
    var title = ""
    var description = ""
    var fileFilter: (VirtualFile) -> Boolean = { true }

    fun withTitle(title: String) = apply { this.title = title }
    fun withDescription(description: String) = apply { this.description = description }
    fun withFileFilter(filter: (VirtualFile) -> Boolean) = apply { fileFilter = filter }
}

object FileChooserDescriptorFactory {
    fun createSingleFolderDescriptor() = FileChooserDescriptor(true)
    fun createSingleFileDescriptor() = FileChooserDescriptor(false)
}
