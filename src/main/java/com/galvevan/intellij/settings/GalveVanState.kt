/*
 * Holds the backend server path and project file path, both empty by default.
 */
package com.galvevan.intellij.settings

data class GalveVanState(
    var serverPath: String = "",
    var projectPath: String = ""
)
