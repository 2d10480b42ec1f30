// Stand-in for JCEF, bundled with the IntelliJ Platform: the browser and its frames. No JS engine runs here.
package org.cef.browser

class CefBrowser {
    fun executeJavaScript(code: String, url: String, line: Int) {}
}

class CefFrame(val isMain: Boolean, val url: String)
