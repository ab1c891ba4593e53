// Stand-in for the IntelliJ Platform (the host, which can't be had here): NlsContexts with the
// annotations Cod3 uses (markers only).
package com.intellij.openapi.util

object NlsContexts {
    @Retention(AnnotationRetention.BINARY)
    @Target(
        AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY,
        AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.LOCAL_VARIABLE,
    )
    annotation class ConfigurableName
}
