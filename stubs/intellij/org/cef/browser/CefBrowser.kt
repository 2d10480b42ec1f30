// Stand-in for JCEF, bundled with the IntelliJ Platform: the browser and its frames. No JS engine runs here.
package org.cef.browser

class CefBrowser {
    val scripts = mutableListOf<String>()

    fun executeJavaScript(code: String, url: String, line: Int) {
        scripts += code
    }
}

class CefFrame(val isMain: Boolean, val url: String)
