// Stand-in for the IntelliJ Platform (the host, which can't be had here): the @Service annotation.
package com.intellij.openapi.components

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = [Level.APP]) {
    enum class Level { APP, PROJECT }
}
