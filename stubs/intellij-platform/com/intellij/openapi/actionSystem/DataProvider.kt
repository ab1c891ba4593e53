// Stand-in for the IntelliJ Platform (the host, which can't be had here): DataProvider, the way a component offers data to DataManager's contexts.
package com.intellij.openapi.actionSystem

/** Returns the value for a data id, or null. Registered on a component with DataManager.registerDataProvider. */
fun interface DataProvider {
    fun getData(dataId: String): Any?
}
