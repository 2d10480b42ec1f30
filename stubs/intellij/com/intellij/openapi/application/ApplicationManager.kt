// Stand-in for the IntelliJ Platform (host IDE): the application, whose UI thread is Swing's.
package com.intellij.openapi.application

import javax.swing.SwingUtilities
import kotlin.concurrent.thread

object ApplicationManager {
    fun getApplication() = Application
}

object Application {
    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    fun executeOnPooledThread(runnable: Runnable) = thread(isDaemon = true) { runnable.run() }
}
