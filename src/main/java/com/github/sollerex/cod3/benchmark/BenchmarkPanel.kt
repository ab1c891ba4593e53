/*
 * Swing panel whose whole area is a tabbed pane with two benchmark views, a lite benchmark panel
 * and a SWE-bench panel, both built for the same project.
 */
package com.github.sollerex.cod3.benchmark

import com.github.sollerex.cod3.benchmark.swebench.SweBenchPanel
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTabbedPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JPanel

class BenchmarkPanel(private val project: Project) : JPanel(BorderLayout()) {

    init {
        // Puts a five-pixel empty margin, scaled by JBUI, around the tabs.
        border = JBUI.Borders.empty(5)

        val tabbedPane = JBTabbedPane()

        val lite = LiteBenchmarkPanel(project)
        tabbedPane.addTab("🧪 Lite Benchmarks", lite)

        val swe = SweBenchPanel(project)
        tabbedPane.addTab("🔬 SWE-bench", swe)

        add(tabbedPane, BorderLayout.CENTER)
    }
}
