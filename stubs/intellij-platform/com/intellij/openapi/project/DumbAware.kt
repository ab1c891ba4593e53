// Stand-in for the IntelliJ Platform (the host, which can't be had here): DumbAware (a marker: the stand-in has no indexing phase).
package com.intellij.openapi.project

interface DumbAware
