// Stand-in for the IntelliJ Platform (host IDE): utilities.
package com.intellij.openapi.util

open class UserDataHolderBase

object SystemInfo {
    val isWindows = System.getProperty("os.name").startsWith("Windows")
}
