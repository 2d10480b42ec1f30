/*
 * Stores the two GalveVan paths for each project in galvevan.xml. It hands the platform the
 * current state object and replaces that object when saved values are loaded. Callers reach it
 * through getInstance.
 */
package com.galvevan.intellij.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT) // 项目级服务，每个项目的路径设置独立
@State(name = "GalveVanSettings", storages = [Storage("galvevan.xml")])
class GalveVanSettingsService : PersistentStateComponent<GalveVanState> {

    /**
     * Holds empty paths until loadState supplies the values saved in galvevan.xml.
     */
    private var myState = GalveVanState()

    /**
     * Returns the live object, so edits the configurable makes through it are what get saved.
     */
    override fun getState(): GalveVanState = myState

    override fun loadState(state: GalveVanState) {
        myState = state
    }

    companion object {
        fun getInstance(project: Project): GalveVanSettingsService {
            return project.getService(GalveVanSettingsService::class.java)
        }
    }
}
