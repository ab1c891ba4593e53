// Stand-in for the IntelliJ Platform (the host, which can't be had here): DataManager with the members Cod3 calls.
package com.intellij.ide

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.standin.StandInHost
import java.awt.Component
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JPopupMenu
import javax.swing.RootPaneContainer

/**
 * Makes data contexts for components. A context asks the data providers registered on the component
 * and on its parents (through popup invokers and window owners up to the frame) in turn; the
 * component itself is CONTEXT_COMPONENT, and with nothing else to go on the only open project is
 * PROJECT.
 */
abstract class DataManager {

    abstract fun getDataContext(component: Component?): DataContext

    companion object {
        private const val PROVIDER_PROPERTY = "com.intellij.ide.DataManager.dataProvider"

        private val instance: DataManager = ComponentDataManager()

        @JvmStatic
        fun getInstance(): DataManager = instance

        @JvmStatic
        fun registerDataProvider(component: JComponent, provider: DataProvider) {
            component.putClientProperty(PROVIDER_PROPERTY, provider)
        }

        @JvmStatic
        fun removeDataProvider(component: JComponent) {
            component.putClientProperty(PROVIDER_PROPERTY, null)
        }

        internal fun providerOf(component: Component): DataProvider? =
            (component as? JComponent)?.getClientProperty(PROVIDER_PROPERTY) as? DataProvider
    }

    private class ComponentDataManager : DataManager() {
        override fun getDataContext(component: Component?): DataContext = DataContext { dataId ->
            dataFor(component, dataId)
        }

        private fun dataFor(component: Component?, dataId: String): Any? {
            var current: Component? = component
            while (current != null) {
                providerOf(current)?.getData(dataId)?.let { return it }
                // A window's own data sits on its root pane (reached here from owned windows, not via parents).
                if (current is Window) (current as? RootPaneContainer)?.rootPane?.let { providerOf(it) }?.getData(dataId)?.let { return it }
                current = when (current) {
                    is JPopupMenu -> current.invoker
                    is Window -> current.owner
                    else -> current.parent
                }
            }
            return when (dataId) {
                PlatformDataKeys.CONTEXT_COMPONENT.name -> component
                CommonDataKeys.PROJECT.name -> runCatching { StandInHost.openProjects().singleOrNull() }.getOrNull()
                else -> null
            }
        }
    }
}
