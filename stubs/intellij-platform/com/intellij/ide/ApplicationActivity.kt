// Stand-in for the IntelliJ Platform (the host, which can't be had here): ApplicationActivity, run once at start
// by StandInHost.startApplication() for each `applicationActivity` of plugin.xml.
package com.intellij.ide

interface ApplicationActivity {
    suspend fun execute()
}
