// Stand-in for the IntelliJ Platform (host IDE): service and state annotations.
package com.intellij.openapi.components

annotation class Service(vararg val value: Level) {
    enum class Level { PROJECT }
}

annotation class State(val name: String, val storages: Array<Storage>)

annotation class Storage(val value: String)
