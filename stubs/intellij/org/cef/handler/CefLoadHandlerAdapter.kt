// Stand-in for JCEF, bundled with the IntelliJ Platform: page load events.
package org.cef.handler

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame

abstract class CefLoadHandlerAdapter {
    open fun onLoadEnd(browser: CefBrowser, frame: CefFrame?, httpStatusCode: Int) {}
}
