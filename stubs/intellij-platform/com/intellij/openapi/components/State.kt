// Stand-in for the IntelliJ Platform (the host, which can't be had here): the @State annotation.
package com.intellij.openapi.components

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class State(
    val name: String,
    val storages: Array<Storage> = [],
)
