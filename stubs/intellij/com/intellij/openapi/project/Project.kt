// Stand-in for the IntelliJ Platform (host IDE): the project and its services.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import java.beans.Introspector
import java.io.File
import java.util.Properties

interface DumbAware

/** A project folder; each service is created once, and a @State service loads its file under .idea. */
class Project(val basePath: String) : Disposable {
    private val services = HashMap<Class<*>, Any>()

    fun <T> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
        val service = instantiateClass(serviceClass) as Any
        val file = storageFile(service)
        if (file != null && file.exists()) {
            @Suppress("UNCHECKED_CAST") val component = service as PersistentStateComponent<Any>
            val properties = Properties().apply { file.inputStream().use { loadFromXML(it) } }
            val state = component.state.javaClass.getDeclaredConstructor().newInstance()
            stringProperties(state).forEach { p -> properties.getProperty(p.name)?.let { p.writeMethod(state, it) } }
            component.loadState(state)
        }
        service
    })

    /** Creates a service or a plugin part, handing this project to a constructor that takes it. */
    fun <T> instantiateClass(aClass: Class<T>): T = aClass.cast(aClass.constructors.first()
        .run { if (parameterCount == 1) newInstance(this@Project) else newInstance() })

    /** Writes the state of each @State service back to its file, as the IDE does when it saves the project. */
    fun save() = services.values.forEach { service ->
        val file = storageFile(service) ?: return@forEach
        val state = (service as PersistentStateComponent<*>).state ?: return@forEach
        val properties = Properties()
        stringProperties(state).forEach { properties[it.name] = it.readMethod(state) }
        file.parentFile.mkdirs()
        file.outputStream().use { properties.storeToXML(it, service.javaClass.getAnnotation(State::class.java).name) }
    }

    /** Nothing of its own to release; Disposer.dispose(project) releases what is registered under it. */
    override fun dispose() {}

    private fun storageFile(service: Any) = service.javaClass.getAnnotation(State::class.java)
        ?.let { File(basePath, ".idea/" + it.storages[0].value) }

    private fun stringProperties(state: Any) = Introspector.getBeanInfo(state.javaClass).propertyDescriptors
        .filter { it.writeMethod != null && it.propertyType == String::class.java }
}
