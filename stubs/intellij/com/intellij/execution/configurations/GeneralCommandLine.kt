// Stand-in for the IntelliJ Platform (host IDE): a command line to run.
package com.intellij.execution.configurations

class GeneralCommandLine(vararg command: String) {
    val command = command.toList()
}
