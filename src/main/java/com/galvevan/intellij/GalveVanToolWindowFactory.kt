/*
 * Fills a tool window by starting a local backend process for the configured project and showing
 * its web page in an embedded Chromium browser. createToolWindowContent picks a free port, checks
 * the settings, resolves the executable from the project file's extension, and launches it with
 * the port and project path as arguments. It then loads the page on a pooled thread once the port
 * accepts connections. A JS query bridge defines window.postMessageToToolWindow in the page, and
 * OPEN_FILE messages open a file at a line in the IDE. serverProcess and activePort are fields
 * overwritten on each call.
 */
package com.galvevan.intellij

import com.galvevan.intellij.settings.GalveVanSettingsService
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.util.net.NetUtils
import java.io.File
import java.io.IOException
import java.net.Socket
import java.nio.file.Paths

class GalveVanToolWindowFactory : ToolWindowFactory {
    /**
     * Holds the most recently started backend; stopping it is left to the project Disposer
     * registration rather than to this field.
     */
    private var serverProcess: OSProcessHandler? = null
    private var activePort: Int = -1

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // The port is chosen before validation, so activePort changes even when the checks below
        // return early.
        activePort = NetUtils.findAvailableSocketPort()
        val settings = GalveVanSettingsService.getInstance(project).state
        
        val rawServerPath = settings.serverPath.trim()
        val projectPath = settings.projectPath.trim()
        
        // On an empty or missing project path the method logs and returns, leaving the tool window
        // without content.
        if (projectPath.isEmpty() || !File(projectPath).exists()) {
            System.err.println("GalveVan: Configured project path does not exist: $projectPath")
            return
        }

        val serverExePath = resolveServerExecutable(rawServerPath, projectPath)
        if (serverExePath == null || !File(serverExePath).exists()) {
            System.err.println("GalveVan: Backend executable missing or invalid at: $serverExePath")
            return
        }

        startBackendServer(serverExePath, activePort, projectPath, project)

        // A local copy is made so the pooled-thread lambda uses this call's port even if
        // activePort is reassigned later.
        val port = activePort
        val browser = JBCefBrowser()
        // The page is loaded once the backend listens, as a load that fails is not tried again.
        ApplicationManager.getApplication().executeOnPooledThread {
            // The loop tries 35 times with 300 ms between tries, so it waits about 10.5 seconds at
            // most; the URL is loaded afterwards whether or not a connection succeeded.
            for (attempt in 1..35) {
                try { Socket("127.0.0.1", port).close(); break } catch (e: IOException) { Thread.sleep(300) }
            }
            browser.loadURL("http://127.0.0.1:$port/index.html")
        }
        // The bridge is installed before the page arrives, because the load handler defines the JS
        // function when each main-frame load ends.
        setupWebviewBridge(browser, project)
        val content = ContentFactory.getInstance().createContent(browser.component, "", false)
        toolWindow.contentManager.addContent(content)
    }

    /**
     * For .cdproj or .jdproj, serverDir is a root whose libs folder holds the platform binary.
     * Otherwise a directory gets XDependServer placed directly inside it, and a non-directory is
     * used as the executable itself. For example, serverDir "/opt/x" with project "a.JDPROJ" is
     * lowercased, matches, and gives "/opt/x/libs/XDependServerForJava". An empty serverDir
     * returns null.
     */
    private fun resolveServerExecutable(serverDir: String, projectPath: String): String? {
        if (serverDir.isEmpty()) return null

        val lowerProj = projectPath.lowercase()
        val isWindows = SystemInfo.isWindows

        return when {
            lowerProj.endsWith(".cdproj") -> {
                val binary = if (isWindows) "XDependServer.exe" else "XDependServer"
                Paths.get(serverDir, "libs", binary).toString()
            }
            lowerProj.endsWith(".jdproj") -> {
                val binary = if (isWindows) "XDependServerForJava.exe" else "XDependServerForJava"
                Paths.get(serverDir, "libs", binary).toString()
            }
            else -> {
                val baseFile = File(serverDir)
                if (baseFile.isDirectory) {
                    val binary = if (isWindows) "XDependServer.exe" else "XDependServer"
                    Paths.get(serverDir, binary).toString()
                } else {
                    serverDir 
                }
            }
        }
    }

    private fun startBackendServer(exePath: String, port: Int, projectPath: String, project: Project) {
        try {
            // The backend receives the port first and the project path second.
            val commandLine = GeneralCommandLine(exePath, port.toString(), projectPath)
            // Each backend ends with its project, also after another project's replaces it here.
            serverProcess = OSProcessHandler(commandLine).also { process -> Disposer.register(project) { process.destroyProcess() } }
            // Exceptions here are printed and not rethrown, so the caller still creates the
            // browser, which then polls the port.
            serverProcess?.startNotify()
        } catch (e: Exception) { e.printStackTrace() }
    }

    // Bridge from Webview to Native
    private fun setupWebviewBridge(browser: JBCefBrowser, project: Project) {
        val jsQuery = JBCefJSQuery.create(browser)
        
        // The handler returns null, so the page gets no reply for any message.
        jsQuery.addHandler { request ->
            if (request.contains("OPEN_FILE")) {
                // The payload is found by text search rather than JSON parsing: it is the text
                // after the first "payload":" up to the next quote. For example,
                // {"type":"OPEN_FILE","payload":"/a/B.kt|12"} gives "/a/B.kt|12".
                val payload = request.substringAfter("\"payload\":\"").substringBefore("\"")
                handleOpenFile(payload, project)
            }
            null
        }

        // Inject JS bridge listener
        browser.jbCefClient.addLoadHandler(object : org.cef.handler.CefLoadHandlerAdapter() {
            override fun onLoadEnd(cefBrowserInstance: org.cef.browser.CefBrowser, frame: org.cef.browser.CefFrame?, httpStatusCode: Int) {
                // Only the main frame gets the function, and it is defined again on every
                // main-frame load, so reloads keep the bridge.
                if (frame?.isMain == true) {
                    val jsBridgeCode = """
                        window.postMessageToToolWindow = function(msgString) {
                            ${jsQuery.inject("msgString")}
                        };
                    """.trimIndent()
                    
                    browser.cefBrowser.executeJavaScript(jsBridgeCode, frame.url, 0)
                }
            }
        }, browser.cefBrowser)
    }

    // Payload format: "<path>|<1-based line>", line is optional
    private fun handleOpenFile(rawPayload: String, project: Project) {
        val parts = rawPayload.split("|")
        if (parts.isEmpty()) return

        val filePath = parts[0]
        val lineNum = parts.getOrNull(1)?.toIntOrNull() ?: 1
        val targetLine = lineNum - 1

        // Paths not found in the local file system are ignored silently, and navigation is posted
        // to the UI thread.
        LocalFileSystem.getInstance().findFileByPath(filePath)?.let { virtualFile ->
            ApplicationManager.getApplication().invokeLater {
                val descriptor = OpenFileDescriptor(project, virtualFile, targetLine, 0)
                descriptor.navigate(true)
            }
        }
    }
}
