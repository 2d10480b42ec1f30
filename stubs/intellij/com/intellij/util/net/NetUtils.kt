// Stand-in for the IntelliJ Platform (host IDE): network utilities.
package com.intellij.util.net

import java.net.ServerSocket

object NetUtils {
    fun findAvailableSocketPort(): Int = ServerSocket(0).use { it.localPort }
}
