// Stand-in for the IntelliJ Platform (the host, which can't be had here): the @Storage annotation
// (value = the file name under <configDir>/options).
package com.intellij.openapi.components

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.ANNOTATION_CLASS)
annotation class Storage(
    val value: String = "",
)
