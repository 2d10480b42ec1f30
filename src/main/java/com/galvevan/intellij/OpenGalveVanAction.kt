/*
 * Opens an editor tab holding a JCEF browser that shows a page served by a local backend process,
 * and lets that page ask the IDE to open source files. actionPerformed resolves the backend
 * executable from the per-project settings and picks a free port. It then starts the process and
 * polls the port on a pooled thread, and builds the browser on the UI thread. setupWebviewBridge
 * passes page messages through a JBCefJSQuery to handleOpenFile. The tab, process and port live in
 * fields of this action instance, so a later run can reuse the open tab or end the previous
 * process.
 */
package com.galvevan.intellij

import com.galvevan.intellij.settings.GalveVanSettingsService
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.util.net.NetUtils
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

class OpenGalveVanAction : AnAction() {
    // 缓存已打开的页面文件、后端进程和端口，避免重复打开页面
    private var currentFile: GalveVanVirtualFile? = null
    /**
     * Replaced on each launch; startBackendServer destroys the previous handler before storing the
     * new one.
     */
    private var serverProcess: OSProcessHandler? = null
    /**
     * Stays -1 until the first launch and is reassigned on every launch. It is read later inside
     * the pooled-thread and UI-thread closures.
     */
    private var activePort: Int = -1

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val fileEditorManager = FileEditorManager.getInstance(project)

        // 如果该文件已经存在，则直接平滑切换过去，而不是重新启动后端
        if (currentFile != null && fileEditorManager.isFileOpen(currentFile!!)) {
            fileEditorManager.openFile(currentFile!!, true)
            return
        }

        // 1. 读取当前项目存储在 SettingsService 中的持久化路径
        val settings = GalveVanSettingsService.getInstance(project).state
        // This is a var because a directory setting is rewritten below to the resolved executable;
        // a setting that already names a file is used unchanged.
        var rawServerPath = settings.serverPath.trim()
        val projectPath = settings.projectPath.trim()

        // 如果用户配置的是根目录，则自动拼接内部子目录 libs/XDependServer*
        val serverFileToCheck = File(rawServerPath)
        if (serverFileToCheck.isDirectory) {
            // Only a .jdproj project file selects the Java server. For example, demo.jdproj on
            // Windows resolves to libs/XDependServerForJava.exe, and demo.cdproj on Linux resolves
            // to libs/XDependServer.
            val isJavaProject = projectPath.lowercase().trim().endsWith(".jdproj")
            // Windows adds ".exe" to both names.
            val exeSuffix = if (SystemInfo.isWindows) ".exe" else ""
            val executableName = (if (isJavaProject) "XDependServerForJava" else "XDependServer") + exeSuffix
            
            val candidateFile = File(serverFileToCheck, "libs/$executableName")
            if (candidateFile.exists()) {
                rawServerPath = candidateFile.absolutePath
            } else {
                // 保底搜索当前目录
                val rootFallback = File(serverFileToCheck, "XDependServer$exeSuffix")
                if (rootFallback.exists()) {
                    rawServerPath = rootFallback.absolutePath
                }
            }
        }

        // 2. 动态寻址空闲 TCP 端口，并作为命令行参数传给 XDependServer 监听
        activePort = NetUtils.findAvailableSocketPort()

        // The start and the wait run off the UI thread; the page opens on it once the port answers.
        ApplicationManager.getApplication().executeOnPooledThread {
            // 3. 执行后端进程拉起逻辑
            if (File(rawServerPath).exists() && File(projectPath).exists()) {
                val finalExecutable = File(rawServerPath)
                // setExecutable covers a binary copied without its execute bit; its boolean result
                // is not checked.
                if (!finalExecutable.canExecute()) {
                    finalExecutable.setExecutable(true)
                }

                // 启动后台常驻执行进程
                startBackendServer(rawServerPath, activePort, projectPath, project)

                // 阻塞重试，等待本地服务监听端口，最多重试 35 次，每次间隔 300 毫秒
                val serverReady = waitForServer(activePort, maxRetries = 35, delayMillis = 300)
            
                // Worst case is 35 × (1000 ms connect timeout + 300 ms sleep), about 45 s, all on a
                // pooled thread, so the IDE stays responsive.
                if (!serverReady) {
                    // 服务未启动成功时输出控制台提醒，不执行页面加载
                    System.err.println("GalveVan Backend Server failed to open TCP bind socket threshold.")
                    return@executeOnPooledThread
                }
            } else {
                System.err.println("GalveVan: Backend executable or project file missing: $rawServerPath, $projectPath")
                return@executeOnPooledThread
            }

            // 4. 在 IDE 中创建 JCEF 浏览器加载本地页面
            ApplicationManager.getApplication().invokeLater {
                // The URL uses the same port that was passed to the backend on its command line.
                val localWebViewUrl = "http://127.0.0.1:$activePort/index.html"
                val browser = JBCefBrowser(localWebViewUrl)

                // The bridge is installed on the new browser before the browser is wrapped in the
                // virtual file and shown.
                setupWebviewBridge(browser, project)

                // 持久化本次已启动的界面虚拟文件声明
                currentFile = GalveVanVirtualFile(browser)
                // Storing the file lets the next run switch to this tab while it stays open. Once
                // the tab is closed, the next run starts a new backend on a new port.
                fileEditorManager.openFile(currentFile!!, true)
            }
        }
    }
    
    private fun startBackendServer(exePath: String, port: Int, projectPath: String, project: Project) {
        try {
            // Arguments are positional: the port comes first, then the project file path.
            val commandLine = GeneralCommandLine(exePath, port.toString(), projectPath)
            // A launch failure is only printed; waitForServer then times out and the page is not
            // loaded.
            // The previous backend, whose tab was closed, ends first; each backend also ends with its
            // project.
            serverProcess?.destroyProcess()
            // The handler is registered for disposal before startNotify begins reading its output
            // and watching for termination.
            serverProcess = OSProcessHandler(commandLine).also { process -> Disposer.register(project) { process.destroyProcess() } }
            serverProcess?.startNotify()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 通过 Socket 连接探测本地服务是否已在监听
    private fun checkServerAlive(port: Int): Boolean {
        // The socket is created outside the try so the catch branch can still close it when
        // connect throws.
        val socket = Socket()
        return try {
            // 限定 1 秒钟连接超时
            socket.connect(InetSocketAddress("127.0.0.1", port), 1000)
            socket.close()
            true
        } catch (e: Exception) {
            // Close errors are ignored because the probe returns false either way.
            try { socket.close() } catch (closeEx: Exception) {}
            false
        }
    }

    // 轮询等待服务启动，成功返回 true，超过重试次数或被中断返回 false
    private fun waitForServer(port: Int, maxRetries: Int, delayMillis: Long): Boolean {
        // The counter rises only after a completed sleep, so 35 retries mean at most 35 probes and
        // 35 sleeps. An interrupt ends the wait at once with false.
        var currentRetries = 0
        while (currentRetries < maxRetries) {
            if (checkServerAlive(port)) {
                return true
            }
            try {
                Thread.sleep(delayMillis)
                currentRetries++
            } catch (ie: InterruptedException) {
                return false
            }
        }
        return false
    }

    private fun setupWebviewBridge(browser: JBCefBrowser, project: Project) {
        // 接收页面发来的消息，处理 OPEN_FILE 请求
        val jsQuery = JBCefJSQuery.create(browser)
        // Returning null sends no reply to the page. Messages that do not mention OPEN_FILE are
        // ignored.
        jsQuery.addHandler { messageStr: String ->
            if (messageStr.contains("OPEN_FILE")) {
                val payloadIdentifier = "\"payload\":\""
                if (messageStr.contains(payloadIdentifier)) {
                    // The payload is cut from the raw JSON text up to the next double quote. The
                    // result keeps its JSON backslash escapes, which handleOpenFile then
                    // normalizes.
                    val rawPayload = messageStr.substringAfter(payloadIdentifier).substringBefore("\"")
                    handleOpenFile(rawPayload, project)
                }
            }
            null
        }

        // 页面主框架加载完成后注入消息转发脚本
        browser.jbCefClient.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadEnd(cefBrowserInstance: CefBrowser, frame: CefFrame?, httpStatusCode: Int) {
                // Only the main frame gets the script, so it is injected once per top-level page
                // load and again after each reload.
                if (frame != null && frame.isMain) {
                    // The script forwards window message events flagged isXDependOutbound or
                    // carrying command OPEN_FILE. It re-serializes them with only command and
                    // payload, defaulting payload to an empty string, so the Kotlin handler always
                    // finds a payload key.
                    val jsBridgeCode = """
                        window.addEventListener('message', function(event) {
                            var message = event.data;
                            if (!message) return;
                            
                            if (message.isXDependOutbound === true || message.command === 'OPEN_FILE') {
                                var payloadStr = message.payload || "";
                                var packet = JSON.stringify({ command: message.command, payload: payloadStr });
                                ${jsQuery.inject("packet")}
                            }
                        });
                    """.trimIndent()
                    
                    // frame.url and 0 give CEF the script URL and starting line it uses in error
                    // reports.
                    browser.cefBrowser.executeJavaScript(jsBridgeCode, frame.url, 0)
                }
            }
        }, browser.cefBrowser)
    }

    private fun handleOpenFile(rawPayload: String, project: Project) {
        // The Kotlin literal is two backslashes, so JSON-escaped Windows separators become
        // slashes: C:\\src\\A.kt|12 turns into C:/src/A.kt|12.
        val cleanPayload = rawPayload.replace("\\\\", "/")
        val parts = cleanPayload.split("|")
        if (parts.isEmpty()) return
        
        val targetPath = parts[0]
        // The payload has the form path|line with a 1-based line. A missing or non-numeric line
        // gives index 0, and 12 gives index 11 for the 0-based OpenFileDescriptor.
        val targetLine = (parts.getOrNull(1)?.toIntOrNull() ?: 1) - 1

        // The path is looked up in the local virtual file system; an unresolved path is only
        // reported on stderr.
        val targetVirtualFile = LocalFileSystem.getInstance().findFileByPath(targetPath)
        if (targetVirtualFile != null) {
            // Navigation is posted to the UI thread, where opening an editor must run.
            ApplicationManager.getApplication().invokeLater {
                val openFileDescriptor = OpenFileDescriptor(project, targetVirtualFile, targetLine, 0)
                openFileDescriptor.navigate(true)
            }
        } else {
            System.err.println("File target location not resolved inside IntelliJ system indexes: $targetPath")
        }
    }

   
    /**
     * The action is shown and enabled only when the event carries a project, matching the early
     * return in actionPerformed.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project != null
    }
}
