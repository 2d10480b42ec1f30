// Stand-in for the IntelliJ Platform's bundled JCEF browser. No renderer: the page is shown as Swing HTML and
// its scripts don't run; a click on a link hands the link's target to the browser's JBCefJSQuery handlers.
// A page that can't be loaded shows an error, and the load is not tried again.
package com.intellij.ui.jcef

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter
import java.io.IOException
import java.net.URL
import javax.swing.JEditorPane
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.event.HyperlinkEvent
import kotlin.concurrent.thread

open class JBCefBrowserBase(url: String?) {
    val cefBrowser = CefBrowser()
    val jbCefClient = JBCefClient()
    internal val queries = mutableListOf<JBCefJSQuery>()
    private val view = JEditorPane("text/html", "").apply { isEditable = false }
    val component = JScrollPane(view)

    init {
        view.addHyperlinkListener { event ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) queries.forEach { it.receive(event.description) }
        }
        url?.let { loadURL(it) }
    }

    /** The page reaches the UI thread after the creating call has added its load handlers there. */
    fun loadURL(url: String) = thread(isDaemon = true) {
        try {
            val html = URL(url).readText()
            SwingUtilities.invokeLater {
                view.text = html
                jbCefClient.loadHandlers.forEach { it.onLoadEnd(cefBrowser, CefFrame(true, url), 200) }
            }
        } catch (e: IOException) {
            SwingUtilities.invokeLater { view.text = "Cannot load $url" }
        }
    }
}

class JBCefBrowser(url: String? = null) : JBCefBrowserBase(url)

class JBCefClient {
    val loadHandlers = mutableListOf<CefLoadHandlerAdapter>()

    fun addLoadHandler(handler: CefLoadHandlerAdapter, browser: CefBrowser) {
        loadHandlers += handler
    }
}

class JBCefJSQuery private constructor(private val id: Int) {
    private val handlers = mutableListOf<(String) -> Any?>()

    fun addHandler(handler: (String) -> Any?) {
        handlers += handler
    }

    internal fun receive(request: String) = handlers.forEach { it(request) }

    /** The JavaScript that would pass the expression's value to this query. */
    fun inject(queryResult: String) = "window.cefQuery_$id({request: '' + $queryResult});"

    companion object {
        fun create(browser: JBCefBrowserBase) = JBCefJSQuery(browser.queries.size).also { browser.queries += it }
    }
}
