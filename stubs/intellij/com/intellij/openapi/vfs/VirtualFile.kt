// Stand-in for the IntelliJ Platform (host IDE): the virtual file system.
package com.intellij.openapi.vfs

import java.io.File

open class VirtualFile(val path: String) {
    val name: String get() = File(path).name
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
}

object LocalFileSystem {
    private val files = HashMap<String, VirtualFile>()

    fun getInstance() = this

    fun findFileByPath(path: String): VirtualFile? =
        File(path).takeIf { it.exists() }?.absolutePath?.let { files.getOrPut(it) { VirtualFile(it) } }
}
