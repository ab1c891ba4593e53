// Stand-in for the IntelliJ Platform (the host, which can't be had here): PersistentStateComponent with the members Cod3 calls.
// The host loads the state when the service is created and saves it in StandInHost.saveAll().
package com.intellij.openapi.components

interface PersistentStateComponent<T : Any> {
    fun getState(): T?
    fun loadState(state: T)
    fun noStateLoaded() {}
    fun initializeComponent() {}
}
