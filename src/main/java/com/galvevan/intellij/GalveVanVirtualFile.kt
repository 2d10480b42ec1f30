/*
 * Wraps one browser as an in-memory file for the editor to show; all instances compare equal and
 * share one fixed hash code.
 */
package com.galvevan.intellij

import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.jcef.JBCefBrowser
import javax.swing.JComponent

class GalveVanVirtualFile(private val browser: JBCefBrowser) : LightVirtualFile("GalveVan Analysis") {
    fun getComponent(): JComponent = browser.component
    override fun equals(other: Any?): Boolean = other is GalveVanVirtualFile
    override fun hashCode(): Int = "GalveVanAnalysisFile".hashCode()
}
