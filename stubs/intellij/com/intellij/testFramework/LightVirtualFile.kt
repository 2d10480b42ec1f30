// Stand-in for the IntelliJ Platform (host IDE): a file that lives only in memory.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile

open class LightVirtualFile(name: String) : VirtualFile(name)
