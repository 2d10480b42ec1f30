// Stand-in for the IntelliJ Platform (host IDE): utilities.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

open class UserDataHolderBase

object SystemInfo {
    val isWindows = System.getProperty("os.name").startsWith("Windows")
}

/** Disposes each child registered under a parent, before the parent itself. */
object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()

    @Synchronized
    fun register(parent: Disposable, child: Disposable) {
        children.getOrPut(parent) { mutableListOf() } += child
    }

    fun dispose(disposable: Disposable) {
        synchronized(this) { children.remove(disposable) }?.forEach { dispose(it) }
        disposable.dispose()
    }
}
