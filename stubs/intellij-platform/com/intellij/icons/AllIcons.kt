// Stand-in for the IntelliJ Platform (the host, which can't be had here): AllIcons with the icons Cod3 uses, drawn as small vector shapes.
package com.intellij.icons

import java.awt.BasicStroke
import java.awt.Color
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import javax.swing.Icon

/**
 * Unlike the platform's AllIcons, which loads each icon from an image file with variants for the
 * dark theme and high-resolution screens, each icon in this stub is shapes drawn in code on a
 * 16x16 grid. The colours are the same under every theme, and the name passed to StandInIcon only
 * appears in its toString.
 */
object AllIcons {
    object Actions {
        @JvmField val Close: Icon = StandInIcon("Actions.Close") { g ->
            g.drawLine(4, 4, 12, 12)
            g.drawLine(12, 4, 4, 12)
        }

        /** A waste bin. */
        @JvmField val GC: Icon = StandInIcon("Actions.GC") { g ->
            g.drawLine(3, 4, 13, 4)
            g.drawLine(6, 4, 6, 2); g.drawLine(6, 2, 10, 2); g.drawLine(10, 2, 10, 4)
            g.draw(Path2D.Float().apply { moveTo(4.5, 4.0); lineTo(5.5, 14.0); lineTo(10.5, 14.0); lineTo(11.5, 4.0) })
            g.drawLine(8, 7, 8, 11)
        }

        @JvmField val Lightning: Icon = StandInIcon("Actions.Lightning") { g ->
            g.fill(Path2D.Float().apply {
                moveTo(9.5, 1.5); lineTo(3.5, 9.0); lineTo(7.5, 9.0); lineTo(6.5, 14.5); lineTo(12.5, 7.0); lineTo(8.5, 7.0); closePath()
            })
        }

        /** Three vertical dots. */
        @JvmField val More: Icon = StandInIcon("Actions.More") { g ->
            for (y in intArrayOf(3, 8, 13)) g.fill(Ellipse2D.Float(6.75f, y - 1.25f, 2.5f, 2.5f))
        }

        @JvmField val Undo: Icon = StandInIcon("Actions.Undo") { g ->
            g.draw(Arc2D.Float(3.5f, 4.5f, 9f, 8f, 90f, -240f, Arc2D.OPEN))
            g.draw(Path2D.Float().apply { moveTo(6.0, 2.0); lineTo(3.5, 4.5); lineTo(6.0, 7.0) })
            g.drawLine(4, 4, 8, 4)
        }

        @JvmField val Redo: Icon = StandInIcon("Actions.Redo") { g ->
            g.draw(Arc2D.Float(3.5f, 4.5f, 9f, 8f, 90f, 240f, Arc2D.OPEN))
            g.draw(Path2D.Float().apply { moveTo(10.0, 2.0); lineTo(12.5, 4.5); lineTo(10.0, 7.0) })
            g.drawLine(8, 4, 12, 4)
        }

        /** A red stop square. */
        @JvmField val Suspend: Icon = StandInIcon("Actions.Suspend") { g ->
            g.color = StandInIcon.RED
            g.fill(RoundRectangle2D.Float(3.5f, 3.5f, 9f, 9f, 2f, 2f))
        }
    }

    object FileTypes {
        /** A page with a folded corner. */
        @JvmField val Any_type: Icon = StandInIcon("FileTypes.Any_type") { g ->
            g.draw(Path2D.Float().apply {
                moveTo(3.5, 1.5); lineTo(9.5, 1.5); lineTo(12.5, 4.5); lineTo(12.5, 14.5); lineTo(3.5, 14.5); closePath()
            })
            g.draw(Path2D.Float().apply { moveTo(9.5, 1.5); lineTo(9.5, 4.5); lineTo(12.5, 4.5) })
        }
    }

    object General {
        @JvmField val Add: Icon = StandInIcon("General.Add") { g ->
            g.drawLine(8, 3, 8, 13)
            g.drawLine(3, 8, 13, 8)
        }

        @JvmField val ArrowDown: Icon = StandInIcon("General.ArrowDown") { g ->
            g.drawLine(8, 3, 8, 13)
            g.draw(Path2D.Float().apply { moveTo(4.0, 9.0); lineTo(8.0, 13.0); lineTo(12.0, 9.0) })
        }

        @JvmField val ArrowUp: Icon = StandInIcon("General.ArrowUp") { g ->
            g.drawLine(8, 3, 8, 13)
            g.draw(Path2D.Float().apply { moveTo(4.0, 7.0); lineTo(8.0, 3.0); lineTo(12.0, 7.0) })
        }

        @JvmField val ChevronDown: Icon = StandInIcon("General.ChevronDown") { g ->
            g.draw(Path2D.Float().apply { moveTo(4.5, 6.5); lineTo(8.0, 10.0); lineTo(11.5, 6.5) })
        }

        @JvmField val ChevronRight: Icon = StandInIcon("General.ChevronRight") { g ->
            g.draw(Path2D.Float().apply { moveTo(6.5, 4.5); lineTo(10.0, 8.0); lineTo(6.5, 11.5) })
        }

        /** A red disc with an exclamation mark. */
        @JvmField val Error: Icon = StandInIcon("General.Error") { g ->
            g.color = StandInIcon.RED
            g.fill(Ellipse2D.Float(1.5f, 1.5f, 13f, 13f))
            g.color = Color.WHITE
            g.drawLine(8, 4, 8, 9)
            g.fill(Ellipse2D.Float(7f, 10.5f, 2f, 2f))
        }

        /** A yellow triangle with an exclamation mark. */
        @JvmField val Warning: Icon = StandInIcon("General.Warning") { g ->
            g.color = StandInIcon.YELLOW
            g.fill(Path2D.Float().apply { moveTo(8.0, 1.5); lineTo(15.0, 14.5); lineTo(1.0, 14.5); closePath() })
            g.color = Color(0x3C, 0x3F, 0x41)
            g.drawLine(8, 6, 8, 10)
            g.fill(Ellipse2D.Float(7f, 11.5f, 2f, 2f))
        }

        /** A gear: a ring with eight teeth. */
        @JvmField val Settings: Icon = StandInIcon("General.Settings") { g ->
            g.draw(Ellipse2D.Float(4.5f, 4.5f, 7f, 7f))
            g.draw(Ellipse2D.Float(6.75f, 6.75f, 2.5f, 2.5f))
            g.stroke = BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER)
            for (i in 0 until 8) {
                val a = Math.PI / 4 * i
                val x1 = 8 + 4.5 * Math.cos(a); val y1 = 8 + 4.5 * Math.sin(a)
                val x2 = 8 + 6.5 * Math.cos(a); val y2 = 8 + 6.5 * Math.sin(a)
                g.draw(java.awt.geom.Line2D.Double(x1, y1, x2, y2))
            }
        }

        /** A globe: a circle with a meridian and the equator. */
        @JvmField val Web: Icon = StandInIcon("General.Web") { g ->
            g.draw(Ellipse2D.Float(2f, 2f, 12f, 12f))
            g.draw(Ellipse2D.Float(5.5f, 2f, 5f, 12f))
            g.drawLine(2, 8, 14, 8)
        }
    }

    object Vcs {
        /** A branch: a trunk with a side branch, each ending in a dot. */
        @JvmField val Branch: Icon = StandInIcon("Vcs.Branch") { g ->
            g.drawLine(5, 4, 5, 12)
            g.draw(Path2D.Float().apply { moveTo(11.0, 5.0); quadTo(11.0, 9.0, 5.5, 10.5) })
            g.fill(Ellipse2D.Float(3f, 1.5f, 4f, 4f))
            g.fill(Ellipse2D.Float(3f, 11f, 4f, 4f))
            g.fill(Ellipse2D.Float(9f, 2.5f, 4f, 4f))
        }
    }

    object Nodes {
        @JvmField val Folder: Icon = StandInIcon("Nodes.Folder") { g ->
            g.draw(Path2D.Float().apply {
                moveTo(1.5, 3.5); lineTo(6.0, 3.5); lineTo(7.5, 5.0); lineTo(14.5, 5.0); lineTo(14.5, 13.5); lineTo(1.5, 13.5); closePath()
            })
        }

        /** A plug: a body with two prongs and a cord. */
        @JvmField val Plugin: Icon = StandInIcon("Nodes.Plugin") { g ->
            g.draw(RoundRectangle2D.Float(4.5f, 5.5f, 7f, 5f, 2f, 2f))
            g.drawLine(6, 2, 6, 5)
            g.drawLine(10, 2, 10, 5)
            g.drawLine(8, 11, 8, 14)
        }
    }
}
