// Stand-in for the IntelliJ Platform (the host, which can't be had here): a small SVG painter behind
// IconLoader (path, rect, circle, ellipse, line, polyline, polygon, g with transforms; fill/stroke colours).
package com.intellij.standin

import org.w3c.dom.Element
import org.w3c.dom.Node
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.io.InputStream
import javax.swing.Icon
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Parses an SVG document once into a flat list of shapes that are already transformed and carry
 * resolved fill and stroke colours, then paints that list on each paintIcon, scaled from the
 * viewBox to the icon size. Style and transforms are inherited down the element tree during
 * parsing. currentColor is kept as a marker colour and only becomes the component's foreground
 * when the icon is painted.
 */
class SvgIcon private constructor(
    private val width: Int,
    private val height: Int,
    private val viewBox: Rectangle2D.Double,
    private val items: List<Item>,
) : Icon {
    private class Item(val shape: Shape, val fill: Color?, val stroke: Color?, val strokeWidth: Float)

    override fun getIconWidth(): Int = width
    override fun getIconHeight(): Int = height

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g2.translate(x.toDouble(), y.toDouble())
            if (viewBox.width > 0 && viewBox.height > 0) {
                g2.scale(width / viewBox.width, height / viewBox.height)
                g2.translate(-viewBox.x, -viewBox.y)
            }
            val current = c?.foreground ?: Color(0x6E6E6E)
            for (item in items) {
                item.fill?.let { g2.color = if (it === CURRENT) current else it; g2.fill(item.shape) }
                item.stroke?.let {
                    g2.color = if (it === CURRENT) current else it
                    g2.stroke = BasicStroke(item.strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    g2.draw(item.shape)
                }
            }
        } finally {
            g2.dispose()
        }
    }

    private data class Style(
        val fill: Color?, val stroke: Color?, val strokeWidth: Float,
        val opacity: Float, val fillOpacity: Float, val strokeOpacity: Float, val evenOdd: Boolean,
    )

    companion object {
        private val CURRENT = Color(0, 0, 0)

        fun parse(input: InputStream): SvgIcon {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = false
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            val root = factory.newDocumentBuilder().parse(input).documentElement
            val vb = root.getAttribute("viewBox").trim().split(Regex("[\\s,]+")).mapNotNull { it.toDoubleOrNull() }
            val w = length(root.getAttribute("width")) ?: vb.getOrNull(2) ?: 16.0
            val h = length(root.getAttribute("height")) ?: vb.getOrNull(3) ?: 16.0
            val viewBox = if (vb.size == 4) Rectangle2D.Double(vb[0], vb[1], vb[2], vb[3]) else Rectangle2D.Double(0.0, 0.0, w, h)
            val items = mutableListOf<Item>()
            val base = Style(Color.BLACK, null, 1f, 1f, 1f, 1f, false)
            walk(root, style(root, base), AffineTransform(), items)
            return SvgIcon(w.roundToInt().coerceAtLeast(1), h.roundToInt().coerceAtLeast(1), viewBox, items)
        }

        private fun length(s: String?): Double? =
            s?.trim()?.removeSuffix("px")?.takeIf { it.isNotEmpty() && !it.endsWith("%") }?.toDoubleOrNull()

        private fun walk(parent: Element, inherited: Style, transform: AffineTransform, out: MutableList<Item>) {
            val nodes = parent.childNodes
            for (i in 0 until nodes.length) {
                val n = nodes.item(i)
                if (n.nodeType != Node.ELEMENT_NODE) continue
                val e = n as Element
                val tag = e.tagName.substringAfter(':')
                // Gradients, clip paths, masks and symbol definitions are skipped rather than
                // rendered, unlike the platform's SVG icons, where they take effect. An element
                // that is clipped or masked there is drawn here unclipped.
                if (tag in setOf("defs", "clipPath", "mask", "title", "desc", "style", "metadata", "linearGradient", "radialGradient", "symbol")) continue
                // Only the display attribute hides an element here; a display:none inside a style
                // attribute, or visibility="hidden", still paints, unlike the platform's SVG
                // rendering.
                if (e.getAttribute("display") == "none") continue
                val st = style(e, inherited)
                val t = AffineTransform(transform).apply { concatenate(parseTransform(e.getAttribute("transform"))) }
                if (tag == "g" || tag == "svg" || tag == "a") {
                    walk(e, st, t, out)
                    continue
                }
                val shape = shapeOf(tag, e, st.evenOdd) ?: continue
                val transformed = t.createTransformedShape(shape)
                val scale = sqrt(abs(t.determinant)).takeIf { it > 0 } ?: 1.0
                out += Item(
                    transformed,
                    st.fill?.let { alpha(it, st.opacity * st.fillOpacity) },
                    st.stroke?.let { alpha(it, st.opacity * st.strokeOpacity) },
                    (st.strokeWidth * scale).toFloat(),
                )
            }
        }

        private fun alpha(c: Color, a: Float): Color =
            if (c === CURRENT || a >= 0.999f) c else Color(c.red, c.green, c.blue, (c.alpha * a).roundToInt().coerceIn(0, 255))

        private fun style(e: Element, inherited: Style): Style {
            val props = HashMap<String, String>()
            for (name in listOf("fill", "stroke", "stroke-width", "opacity", "fill-opacity", "stroke-opacity", "fill-rule")) {
                e.getAttribute(name).takeIf { it.isNotBlank() }?.let { props[name] = it.trim() }
            }
            e.getAttribute("style").split(';').forEach { decl ->
                val k = decl.substringBefore(':', "").trim()
                val v = decl.substringAfter(':', "").trim()
                if (k.isNotEmpty() && v.isNotEmpty()) props[k] = v
            }
            return Style(
                fill = props["fill"]?.let { color(it) } ?: inherited.fill.takeUnless { props["fill"] != null },
                stroke = props["stroke"]?.let { color(it) } ?: inherited.stroke.takeUnless { props["stroke"] != null },
                strokeWidth = props["stroke-width"]?.let { length(it)?.toFloat() } ?: inherited.strokeWidth,
                opacity = inherited.opacity * (props["opacity"]?.toFloatOrNull() ?: 1f),
                fillOpacity = props["fill-opacity"]?.toFloatOrNull() ?: inherited.fillOpacity,
                strokeOpacity = props["stroke-opacity"]?.toFloatOrNull() ?: inherited.strokeOpacity,
                evenOdd = props["fill-rule"]?.let { it == "evenodd" } ?: inherited.evenOdd,
            )
        }

        private val NAMED = mapOf(
            "black" to Color.BLACK, "white" to Color.WHITE, "red" to Color.RED, "green" to Color(0, 128, 0),
            "blue" to Color.BLUE, "gray" to Color.GRAY, "grey" to Color.GRAY, "yellow" to Color.YELLOW,
            "orange" to Color.ORANGE, "transparent" to Color(0, 0, 0, 0),
        )

        /** null = "none" (nothing painted). */
        private fun color(s: String): Color? {
            val v = s.trim().lowercase()
            // A url(...) paint server gives null, so a gradient-filled shape is left unfilled
            // here, where the platform paints the gradient.
            if (v == "none" || v.startsWith("url(")) return null
            if (v == "currentcolor") return CURRENT
            NAMED[v]?.let { return it }
            if (v.startsWith("#")) {
                val hex = v.substring(1)
                return when (hex.length) {
                    3 -> Color(hex.map { "$it$it".toInt(16) }.let { (r, g, b) -> (r shl 16) or (g shl 8) or b })
                    6 -> Color(hex.toInt(16))
                    8 -> Color(hex.substring(0, 6).toInt(16) or (hex.substring(6).toInt(16) shl 24), true)
                    else -> Color.BLACK
                }
            }
            if (v.startsWith("rgb")) {
                val nums = v.substringAfter('(').substringBefore(')').split(',').map { it.trim() }
                val c = nums.take(3).map { n -> if (n.endsWith("%")) (n.dropLast(1).toFloat() * 2.55f).roundToInt() else n.toFloat().roundToInt() }
                val a = nums.getOrNull(3)?.toFloatOrNull() ?: 1f
                return Color(c[0].coerceIn(0, 255), c[1].coerceIn(0, 255), c[2].coerceIn(0, 255), (a * 255).roundToInt().coerceIn(0, 255))
            }
            return Color.BLACK
        }

        private fun num(e: Element, name: String): Double = length(e.getAttribute(name)) ?: 0.0

        /**
         * Only these shape elements produce output; text, image and use elements give null and are
         * not drawn, unlike the platform's SVG icons.
         */
        private fun shapeOf(tag: String, e: Element, evenOdd: Boolean): Shape? = when (tag) {
            "path" -> PathParser(e.getAttribute("d")).parse().apply { windingRule = if (evenOdd) Path2D.WIND_EVEN_ODD else Path2D.WIND_NON_ZERO }
            "rect" -> {
                val rx = length(e.getAttribute("rx")) ?: length(e.getAttribute("ry")) ?: 0.0
                val ry = length(e.getAttribute("ry")) ?: rx
                if (rx > 0 || ry > 0) RoundRectangle2D.Double(num(e, "x"), num(e, "y"), num(e, "width"), num(e, "height"), rx * 2, ry * 2)
                else Rectangle2D.Double(num(e, "x"), num(e, "y"), num(e, "width"), num(e, "height"))
            }
            "circle" -> { val r = num(e, "r"); Ellipse2D.Double(num(e, "cx") - r, num(e, "cy") - r, 2 * r, 2 * r) }
            "ellipse" -> { val rx = num(e, "rx"); val ry = num(e, "ry"); Ellipse2D.Double(num(e, "cx") - rx, num(e, "cy") - ry, 2 * rx, 2 * ry) }
            "line" -> Line2D.Double(num(e, "x1"), num(e, "y1"), num(e, "x2"), num(e, "y2"))
            "polyline", "polygon" -> {
                val pts = e.getAttribute("points").trim().split(Regex("[\\s,]+")).mapNotNull { it.toDoubleOrNull() }
                Path2D.Double().apply {
                    var i = 0
                    while (i + 1 < pts.size) {
                        if (i == 0) moveTo(pts[0], pts[1]) else lineTo(pts[i], pts[i + 1])
                        i += 2
                    }
                    if (tag == "polygon" && pts.size >= 2) closePath()
                    windingRule = if (evenOdd) Path2D.WIND_EVEN_ODD else Path2D.WIND_NON_ZERO
                }
            }
            else -> null
        }

        private fun parseTransform(s: String?): AffineTransform {
            val t = AffineTransform()
            if (s.isNullOrBlank()) return t
            Regex("(\\w+)\\s*\\(([^)]*)\\)").findAll(s).forEach { m ->
                val a = m.groupValues[2].trim().split(Regex("[\\s,]+")).mapNotNull { it.toDoubleOrNull() }
                when (m.groupValues[1]) {
                    "translate" -> t.translate(a.getOrElse(0) { 0.0 }, a.getOrElse(1) { 0.0 })
                    "scale" -> t.scale(a.getOrElse(0) { 1.0 }, a.getOrElse(1) { a.getOrElse(0) { 1.0 } })
                    "rotate" -> if (a.size >= 3) t.rotate(Math.toRadians(a[0]), a[1], a[2]) else t.rotate(Math.toRadians(a.getOrElse(0) { 0.0 }))
                    "matrix" -> if (a.size == 6) t.concatenate(AffineTransform(a[0], a[1], a[2], a[3], a[4], a[5]))
                    "skewX" -> t.shear(Math.tan(Math.toRadians(a.getOrElse(0) { 0.0 })), 0.0)
                    "skewY" -> t.shear(0.0, Math.tan(Math.toRadians(a.getOrElse(0) { 0.0 })))
                }
            }
            return t
        }
    }

    /** The path data grammar of SVG 1.1 (absolute and relative commands, arcs turned into Arc2D segments). */
    private class PathParser(private val d: String) {
        private var pos = 0
        private val path = Path2D.Double()
        private var x = 0.0; private var y = 0.0
        private var startX = 0.0; private var startY = 0.0
        private var lastCtrlX = 0.0; private var lastCtrlY = 0.0
        private var lastCmd = ' '

        fun parse(): Path2D.Double {
            var cmd = ' '
            while (true) {
                skipSeparators()
                if (pos >= d.length) break
                val ch = d[pos]
                if (ch.isLetter()) { cmd = ch; pos++ } else if (cmd == ' ') break
                else if (cmd == 'M') cmd = 'L' else if (cmd == 'm') cmd = 'l'
                // Broken path data keeps what was read so far, as browsers do.
                val ok = try { command(cmd) } catch (_: IllegalArgumentException) { false }
                if (!ok) break
                lastCmd = cmd
            }
            return path
        }

        private fun command(cmd: Char): Boolean {
            val rel = cmd.isLowerCase()
            val ox = if (rel) x else 0.0
            val oy = if (rel) y else 0.0
            when (cmd.uppercaseChar()) {
                'M' -> { x = ox + n(); y = oy + n(); path.moveTo(x, y); startX = x; startY = y }
                'L' -> { x = ox + n(); y = oy + n(); path.lineTo(x, y) }
                'H' -> { x = ox + n(); path.lineTo(x, y) }
                'V' -> { y = oy + n(); path.lineTo(x, y) }
                'C' -> {
                    val x1 = ox + n(); val y1 = oy + n(); val x2 = ox + n(); val y2 = oy + n()
                    x = ox + n(); y = oy + n(); path.curveTo(x1, y1, x2, y2, x, y); lastCtrlX = x2; lastCtrlY = y2
                }
                'S' -> {
                    val (x1, y1) = if (lastCmd.uppercaseChar() in "CS") (2 * x - lastCtrlX) to (2 * y - lastCtrlY) else x to y
                    val x2 = ox + n(); val y2 = oy + n()
                    x = ox + n(); y = oy + n(); path.curveTo(x1, y1, x2, y2, x, y); lastCtrlX = x2; lastCtrlY = y2
                }
                'Q' -> {
                    val x1 = ox + n(); val y1 = oy + n()
                    x = ox + n(); y = oy + n(); path.quadTo(x1, y1, x, y); lastCtrlX = x1; lastCtrlY = y1
                }
                'T' -> {
                    val (x1, y1) = if (lastCmd.uppercaseChar() in "QT") (2 * x - lastCtrlX) to (2 * y - lastCtrlY) else x to y
                    x = ox + n(); y = oy + n(); path.quadTo(x1, y1, x, y); lastCtrlX = x1; lastCtrlY = y1
                }
                'A' -> {
                    val rx = n(); val ry = n(); val rot = n(); val large = flag(); val sweep = flag()
                    val ex = ox + n(); val ey = oy + n()
                    arc(rx, ry, rot, large, sweep, ex, ey)
                    x = ex; y = ey
                }
                'Z' -> { path.closePath(); x = startX; y = startY }
                else -> return false
            }
            return true
        }

        private fun arc(rxIn: Double, ryIn: Double, angle: Double, large: Boolean, sweep: Boolean, x2: Double, y2: Double) {
            var rx = abs(rxIn); var ry = abs(ryIn)
            if (rx == 0.0 || ry == 0.0 || (x == x2 && y == y2)) { path.lineTo(x2, y2); return }
            val phi = Math.toRadians(angle % 360.0)
            val cosP = cos(phi); val sinP = sin(phi)
            val dx2 = (x - x2) / 2; val dy2 = (y - y2) / 2
            val x1p = cosP * dx2 + sinP * dy2
            val y1p = -sinP * dx2 + cosP * dy2
            val lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry)
            if (lambda > 1) { rx *= sqrt(lambda); ry *= sqrt(lambda) }
            val sign = if (large == sweep) -1.0 else 1.0
            val num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p
            val coef = sign * sqrt((num / (rx * rx * y1p * y1p + ry * ry * x1p * x1p)).coerceAtLeast(0.0))
            val cxp = coef * rx * y1p / ry
            val cyp = -coef * ry * x1p / rx
            val cx = cosP * cxp - sinP * cyp + (x + x2) / 2
            val cy = sinP * cxp + cosP * cyp + (y + y2) / 2
            fun ang(ux: Double, uy: Double, vx: Double, vy: Double): Double {
                val dot = ux * vx + uy * vy
                val len = sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy))
                val a = acos((dot / len).coerceIn(-1.0, 1.0))
                return if (ux * vy - uy * vx < 0) -a else a
            }
            val theta1 = ang(1.0, 0.0, (x1p - cxp) / rx, (y1p - cyp) / ry)
            var dTheta = ang((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx, (-y1p - cyp) / ry)
            if (!sweep && dTheta > 0) dTheta -= 2 * Math.PI else if (sweep && dTheta < 0) dTheta += 2 * Math.PI
            // Arc2D angles run counter-clockwise in a y-up sense, so they are negated.
            val arc = Arc2D.Double(cx - rx, cy - ry, 2 * rx, 2 * ry, -Math.toDegrees(theta1), -Math.toDegrees(dTheta), Arc2D.OPEN)
            val shape = AffineTransform.getRotateInstance(phi, cx, cy).createTransformedShape(arc)
            path.append(shape, true)
        }

        private fun skipSeparators() {
            while (pos < d.length && (d[pos].isWhitespace() || d[pos] == ',')) pos++
        }

        private fun flag(): Boolean {
            skipSeparators()
            val c = d.getOrNull(pos) ?: return false
            pos++
            return c == '1'
        }

        private fun n(): Double {
            skipSeparators()
            val start = pos
            if (pos < d.length && (d[pos] == '-' || d[pos] == '+')) pos++
            var seenDot = false
            while (pos < d.length) {
                val c = d[pos]
                if (c.isDigit()) pos++
                else if (c == '.' && !seenDot) { seenDot = true; pos++ }
                else if ((c == 'e' || c == 'E') && pos + 1 < d.length) {
                    pos++
                    if (d[pos] == '-' || d[pos] == '+') pos++
                } else break
            }
            if (start == pos) throw IllegalArgumentException("Number expected at $pos in path data")
            return d.substring(start, pos).toDouble()
        }
    }
}
