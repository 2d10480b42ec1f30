// Stand-in for the IntelliJ Platform (host IDE): a started process, which ends when the IDE exits.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import kotlin.concurrent.thread

class OSProcessHandler(commandLine: GeneralCommandLine) {
    private val process = ProcessBuilder(commandLine.command).redirectErrorStream(true).start()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }

    /** Copies the process's output to the console. */
    fun startNotify() {
        thread(isDaemon = true) { process.inputStream.transferTo(System.out) }
    }

    fun destroyProcess() = process.destroy()
}
