/*
 * Turns a Markdown string into an ordered list of MessageBlock values, with fenced code kept apart
 * from the surrounding HTML text. render runs a fixed pipeline. It may first strip one outer
 * markdown fence, then runs line passes that each track ``` fence state, parses GFM to HTML,
 * cleans it with a jsoup tag safelist, optionally links file-like and web-like text, and swaps
 * each pre>code for a numbered placeholder that the final split cuts on. The line passes rewrite
 * raw Markdown, so they must run before parsing; autolinking edits the cleaned DOM, so its links
 * are added after the safelist pass.
 */
package com.github.sollerex.cod3.markdown

import java.util.Locale
import org.intellij.markdown.IElementType
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Entities
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.safety.Safelist

/**
 * autolinkPaths turns the link pass on or off, and onSanitize is called once per rendered
 * (non-blank, unwrapped) input with whether cleaning changed the HTML.
 */
class MarkdownRenderer(
    private val autolinkPaths: Boolean = true,
    private val onSanitize: (Boolean) -> Unit = {}
) {
    private val flavour = GFMFlavourDescriptor()
    private val parser = MarkdownParser(flavour)
    private val rootType = IElementType("ROOT")
    // Matches placeholders such as "__CODE_BLOCK_3__"; \Q..\E quotes the constant text, and group
    // 1 is the index into the extracted code block list.
    private val codePlaceholderRegex = Regex("""\Q$CODE_PLACEHOLDER_PREFIX\E(\d+)\Q$CODE_PLACEHOLDER_SUFFIX\E""")

    // Blank input yields an empty list before any callback fires; the recursive call passes
    // allowUnwrap = false, so only one outer markdown fence is ever stripped.
    fun render(markdown: String, allowUnwrap: Boolean = true): List<MessageBlock> {
        if (markdown.isBlank()) return emptyList()
        if (allowUnwrap) {
            // For example "```markdown\n# Hi\n```" is rendered as if the input were "# Hi".
            unwrapMarkdownFence(markdown)?.let { return render(it, allowUnwrap = false) }
        }
        // Fences are normalized first because every later line pass toggles fence state only on
        // lines that start with ```.
        val normalizedFences = normalizeFences(markdown)
        val headingNormalized = ensureHeadingSeparation(normalizedFences)
        val listNormalized = ensureListSeparation(headingNormalized)
        val looseListNormalized = tightenLooseLists(listNormalized)
        val normalizedMarkdown = normalizeMalformedStrongEmphasis(looseListNormalized)
        val html = generateHtml(normalizedMarkdown)
        val safeHtml = sanitizeHtml(html)
        if (autolinkPaths) {
            autolinkFilePaths(safeHtml)
        }
        // Code extraction runs after autolinking; the link pass skips text under pre and code, so
        // code contents reach MessageBlock.Code unchanged.
        val (bodyHtml, codeBlocks) = extractCodeBlocks(safeHtml)
        return splitIntoBlocks(bodyHtml, codeBlocks)
    }

    /**
     * Normalizes common malformed bold patterns like `**Heading **` to valid Markdown `**Heading**`.
     * This runs before parsing/sanitizing.
     */
    private fun normalizeMalformedStrongEmphasis(markdown: String): String {
        val lines = markdown.lines()
        if (lines.isEmpty()) return markdown

        // The content between the ** pairs cannot hold a newline or another *, and the lazy match
        // pairs each opening ** with the nearest closing one.
        val strongInlinePattern = Regex("""\*\*([^\n*]+?)\*\*""")
        var insideFence = false

        return lines.joinToString("\n") { line ->
            val trimmed = line.trimStart()
            if (trimmed.startsWith("```")) {
                // The fence line itself is passed through, and every line until the next fence
                // line is left as written.
                insideFence = !insideFence
                return@joinToString line
            }
            if (insideFence) return@joinToString line

            // "**Heading **" becomes "**Heading**"; whitespace-only content such as "** **" trims
            // to empty and the match is kept unchanged.
            strongInlinePattern.replace(line) { match ->
                val content = match.groupValues[1].trim()
                if (content.isEmpty()) match.value else "**$content**"
            }
        }
    }

    /**
     * Ensures headings (#..###### ) begin on a new line and are surrounded by blank lines,
     * while preserving fenced code blocks untouched.
     */
    private fun ensureHeadingSeparation(markdown: String): String {
        // Tested against the left-trimmed line, so an indented "## Title" still counts, while
        // "#Title" without a space does not.
        val headingRegex = Regex("""^#{1,6}\s+.+$""")
        // The first pattern moves an inline heading marker and the whitespace before it onto a new
        // line: "Intro ## Title" becomes "Intro\n## Title". The second pattern handles a marker
        // written directly after a non-space character other than "#", so "## Title" stays whole.
        // An inline marker needs two or more hashes, so a single "#" in text or a table row
        // ("C# is", "| # |") stays where it is.
        val inlineHeadingRegexes = listOf(
            Regex("""(?<=\S)\s+(#{2,6}\s+)"""),
            Regex("""(?<=[^\s#])(#{2,6}\s+)""")
        )
        // First pass: breaks inline heading markers onto their own lines outside fences, so the
        // second pass sees one heading per line.
        val splitLines = buildList {
            var insideFence = false
            markdown.lines().forEach { rawLine ->
                val trimmed = rawLine.trimStart()
                if (trimmed.startsWith("```")) {
                    insideFence = !insideFence
                    add(rawLine)
                } else if (insideFence) {
                    add(rawLine)
                } else {
                    var processed = rawLine
                    inlineHeadingRegexes.forEach { regex ->
                        processed = processed.replace(regex, "\n$1")
                    }
                    // One source line can expand into several here, so the second pass indexes
                    // splitLines, not the original lines.
                    addAll(processed.split('\n'))
                }
            }
        }

        val out = mutableListOf<String>()
        var insideFence = false

        splitLines.forEachIndexed { idx, line ->
            val trimmed = line.trimStart()
            if (trimmed.startsWith("```")) {
                insideFence = !insideFence
                out.add(line)
                return@forEachIndexed
            }

            // The fence flag was already toggled above for fence lines, so a line shaped like a
            // heading inside a code block is never treated as one.
            val isHeading = !insideFence && headingRegex.matches(trimmed)

            if (isHeading) {
                // Ensure a blank line before heading (if not at start/blank already)
                if (out.isNotEmpty() && out.last().isNotBlank()) {
                    out.add("")
                }
                out.add(line)

                // Ensure a blank line after heading
                val nextLine = splitLines.getOrNull(idx + 1)
                val nextTrimmed = nextLine?.trimStart() ?: ""
                val nextIsNewHeading = headingRegex.matches(nextTrimmed)
                val nextIsFence = nextTrimmed.startsWith("```")
                // No blank line is added after the heading when the next line is missing, blank,
                // another heading or a fence; the next heading adds its own blank before itself.
                if (nextLine.isNullOrBlank().not() && !nextIsNewHeading && !nextIsFence) {
                    out.add("")
                }
            } else {
                out.add(line)
            }
        }

        // Collapse accidental triple+ blank lines
        return out.joinToString("\n").replace(Regex("\\n{3,}"), "\n\n")
    }

    private fun normalizeFences(markdown: String): String {
        // A fence that follows other text on its line is moved onto its own line, so "text```kotlin"
        // becomes "text\n```kotlin". The later steps toggle fence state only on lines that start with ```.
        val withLeadingNewline = markdown.replace(Regex("(?<=\\S)[ \\t]*```"), "\n```")
        val normalizedLines = mutableListOf<String>()
        withLeadingNewline.lines().forEach { line ->
            val trimmed = line.trimStart()
            if (trimmed.startsWith("```")) {
                // trimmed is a suffix of line that starts with ```, so indexOf finds exactly where
                // the leading whitespace ends.
                val indent = line.substring(0, line.indexOf(trimmed))
                val afterTicks = trimmed.removePrefix("```").trimStart()
                val language = afterTicks.takeWhile { !it.isWhitespace() }
                // "```kotlin val x = 1" yields the fence line "```kotlin" and a second line "val x
                // = 1" with the same indent; only the first word after the ticks is kept as the
                // language.
                val remainder = afterTicks.drop(language.length).trimStart()
                normalizedLines.add(indent + "```" + language)
                if (remainder.isNotEmpty()) {
                    normalizedLines.add(indent + remainder)
                }
            } else {
                normalizedLines.add(line)
            }
        }
        return normalizedLines.joinToString("\n")
    }

    // Without MULTILINE, ^ and $ anchor to the whole input, so this matches only when the entire
    // text is one ```markdown or ```md block (case-sensitive); otherwise it returns null.
    private fun unwrapMarkdownFence(markdown: String): String? {
        val fencePattern = Regex("""^\s*```(?:markdown|md)\s*\n([\s\S]*?)\n```\s*$""", RegexOption.DOT_MATCHES_ALL)
        val match = fencePattern.find(markdown)
        return match?.groupValues?.getOrNull(1)
    }

    /**
     * Inserts a blank line before a list item that directly follows a non-list line,
     * so the list starts a new paragraph.
     */
    private fun ensureListSeparation(markdown: String): String {
        val lines = markdown.lines()
        if (lines.isEmpty()) return markdown

        val out = mutableListOf<String>()
        var prevWasList = false
        var insideFence = false

        lines.forEach { line ->
            val trimmed = line.trimStart()
            if (trimmed.startsWith("```")) insideFence = !insideFence
            // "+ " items are not recognized here, though parseListItemIndent accepts them.
            val isListItem = !insideFence && (trimmed.startsWith("- ") || trimmed.startsWith("* ") ||
                Regex("""\d+\.\s+.*""").matches(trimmed))

            if (isListItem && out.isNotEmpty()) {
                val prev = out.last()
                // "Steps:\n1. a" becomes "Steps:\n\n1. a"; an item that follows another item, or a
                // blank line, gets no extra blank.
                if (prev.isNotBlank() && !prevWasList) {
                    out.add("")
                }
            }

            out.add(line)
            // A blank line right after a list item keeps the list state, so a later item after it
            // is not treated as a new list start.
            prevWasList = isListItem || (trimmed.isEmpty() && prevWasList)
        }

        return out.joinToString("\n")
    }

    /**
     * Removes blank lines that are between list items so GFM parses consecutive unordered/ordered
     * items as one list, while preserving blank lines elsewhere (paragraphs, fenced code, etc.).
     */
    private fun tightenLooseLists(markdown: String): String {
        val lines = markdown.lines()
        if (lines.isEmpty()) return markdown

        val out = mutableListOf<String>()
        var inCodeFence = false

        lines.forEachIndexed { index, line ->
            val trimmed = line.trimStart()
            if (trimmed.startsWith("```")) {
                inCodeFence = !inCodeFence
                out.add(line)
                return@forEachIndexed
            }

            // "- a\n\n- b" becomes "- a\n- b"; each blank line in a run between two items is
            // checked and dropped on its own.
            if (!inCodeFence && line.isBlank() && isBlankLineBetweenListItems(lines, index)) {
                return@forEachIndexed
            }

            out.add(line)
        }

        return out.joinToString("\n")
    }

    private fun isBlankLineBetweenListItems(lines: List<String>, blankIndex: Int): Boolean {
        if (!lines[blankIndex].isBlank()) return false

        // The neighbours are looked up in the unmodified input lines, not in out, so earlier
        // removals do not change later decisions.
        val prevNonBlank = lines.subList(0, blankIndex).lastOrNull { it.isNotBlank() } ?: return false
        val nextNonBlank = lines.subList(blankIndex + 1, lines.size).firstOrNull { it.isNotBlank() } ?: return false

        return parseListItemIndent(prevNonBlank) != null && parseListItemIndent(nextNonBlank) != null
    }

    /** Returns the indentation of a list item line, or null if the line is not a list item. */
    private fun parseListItemIndent(line: String): Int? {
        // indexOfFirst gives -1 for an empty or all-whitespace line, which maps to null; callers
        // only test the result against null.
        val indent = line.indexOfFirst { !it.isWhitespace() }.takeIf { it >= 0 } ?: return null
        val trimmed = line.substring(indent)
        return when {
            trimmed.startsWith("- ") -> indent
            trimmed.startsWith("* ") -> indent
            trimmed.startsWith("+ ") -> indent
            Regex("""\d+\.\s+.*""").matches(trimmed) -> indent
            else -> null
        }
    }

    private fun generateHtml(markdown: String): String {
        val tree: ASTNode = parser.parse(rootType, markdown)
        return HtmlGenerator(markdown, tree, flavour).generateHtml()
    }

    private fun sanitizeHtml(html: String): Document {
        // Only these tags survive cleaning; h4 to h6 and any other tags are removed while their
        // text is kept, and an href with a protocol outside the listed ones is removed.
        val whitelist = Safelist.none()
            .addTags(
                "p", "ul", "ol", "li", "strong", "em", "code", "pre", "table", "thead", "tbody",
                "tr", "th", "td", "h1", "h2", "h3", "hr", "br", "a"
            )
            .addAttributes("a", "href")
            .addAttributes("code", "class")
            .addAttributes("th", "align")
            .addAttributes("td", "align")
            .addProtocols("a", "href", "http", "https", "mailto", "cod3")
            .preserveRelativeLinks(true)
        // The empty base URI together with preserveRelativeLinks(true) lets relative hrefs pass
        // unchanged.
        val safe = Jsoup.clean(html, "", whitelist)
        // The callback receives true when cleaning produced output that differs from the parsed
        // generated HTML.
        onSanitize(safe != Jsoup.parseBodyFragment(html).body().html())
        // Reparsed into a Document so the link and extraction passes can edit the DOM in place.
        return Jsoup.parseBodyFragment(safe)
    }

    private fun autolinkFilePaths(document: Document) {
        val skipTags = setOf("code", "pre", "a")
        // Matches an optional drive prefix, path characters, a dotted extension and an optional
        // :line or :line:col suffix, e.g. "src/Main.kt:12:5" as one match.
        val fileRegex = Regex("""\b(?:[A-Za-z]:[\\/])?[\w./\\-]+\.\w+(?::\d+(?::\d+)?)?\b""")

        // Walks up the ancestors, so text nested at any depth under code, pre or a is excluded.
        fun withinLink(node: Node): Boolean {
            var cur: Node? = node
            while (cur != null) {
                val tag = (cur as? org.jsoup.nodes.Element)?.normalName()
                if (tag != null && tag in skipTags) return true
                cur = cur.parent()
            }
            return false
        }

        // Text nodes are gathered in a breadth-first walk before any edit, so replacing nodes
        // cannot disturb the child lists still being walked.
        val textNodes = mutableListOf<TextNode>()
        val queue = ArrayDeque<Node>()
        queue.add(document.body())
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            if (node is TextNode) {
                if (!withinLink(node)) {
                    textNodes.add(node)
                }
            } else {
                node.childNodes().forEach { queue.add(it) }
            }
        }

        textNodes.forEach { textNode ->
            val text = textNode.text()
            val matches = fileRegex.findAll(text).toList()
            if (matches.isEmpty()) return@forEach

            val html = StringBuilder()
            var cursor = 0
            matches.forEach { match ->
                if (match.range.first > cursor) {
                    // Text outside matches is escaped because the rebuilt string is parsed again
                    // as HTML.
                    html.append(Entities.escape(text.substring(cursor, match.range.first)))
                }
                val path = match.value
                val href = autoLinkHref(path)
                if (href != null) {
                    // The matched path can only hold letters, digits, underscore, dot, slash,
                    // backslash, hyphen and colon, so it is appended without escaping.
                    html.append("<a href=\"").append(href).append("\">").append(path).append("</a>")
                } else {
                    html.append(path)
                }
                // range.last is inclusive, hence the +1 to resume right after the match.
                cursor = match.range.last + 1
            }
            if (cursor < text.length) {
                html.append(Entities.escape(text.substring(cursor)))
            }

            val parent = textNode.parent() as? org.jsoup.nodes.Element ?: return@forEach
            val index = parent.childNodes().indexOf(textNode)
            // The fragment's top-level nodes take the text node's exact position, so sibling order
            // stays intact.
            val newNodes = Jsoup.parseBodyFragment(html.toString()).body().childNodes()
            parent.childNode(index).remove()
            parent.insertChildren(index, newNodes)
        }
    }

    private fun autoLinkHref(target: String): String? {
        val cleanedTarget = target.replace(Regex(":\\d+(?::\\d+)?$"), "")
        if (cleanedTarget.isBlank()) return null
        if (cleanedTarget.contains("://")) return null
        if (cleanedTarget.contains('@') && !cleanedTarget.contains('/') && !cleanedTarget.contains('\\')) {
            return null
        }

        return when {
            isLikelyWebReference(cleanedTarget) -> "https://$cleanedTarget"
            isLikelyFileReference(cleanedTarget) -> "cod3://$target"
            else -> null
        }
    }

    private fun isLikelyWebReference(target: String): Boolean {
        if (target.contains('\\')) return false
        val host = target.substringBefore('/')
        if (host.isBlank() || host.startsWith('.')) return false
        if (host == "localhost") return true
        if (!host.contains('.')) return false
        // The checks go from cheap to strict: a backslash, a leading dot, a dotless host or an
        // underscore each rule the target out before the label checks.
        if (host.any { it == '_' }) return false

        val labels = host.split('.')
        val validLabel = labels.all { label ->
            label.isNotBlank() &&
                !label.startsWith('-') &&
                !label.endsWith('-') &&
                label.all { it.isLetterOrDigit() || it == '-' }
        }
        if (!validLabel) return false

        val tld = host.substringAfterLast('.').lowercase(Locale.ROOT)
        // A top-level part that is a known file extension makes it a file name: "Main.kt" has tld
        // "kt" and is rejected here.
        if (tld in FILE_EXTENSIONS) return false
        // "docs.github.com" passes with tld "com"; a numeric or one-letter tld does not.
        return tld.length in 2..24 && tld.all { it.isLetter() }
    }

    // Any one of these tests is enough: a special base name, a leading dot, a path separator, a
    // drive letter, or a known extension ("README.md" yes, "notes.xyz" no).
    private fun isLikelyFileReference(target: String): Boolean {
        val base = target.substringAfterLast('/').substringAfterLast('\\')
        if (base in SPECIAL_FILE_NAMES) return true
        if (target.startsWith('.')) return true
        if (target.contains('/') || target.contains('\\')) return true
        if (target.matches(Regex("""^[A-Za-z]:[\\/].*"""))) return true

        val ext = base.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return ext.isNotBlank() && ext in FILE_EXTENSIONS
    }

    private fun extractCodeBlocks(document: org.jsoup.nodes.Document): Pair<String, List<MessageBlock.Code>> {
        val codeBlocks = mutableListOf<MessageBlock.Code>()
        // Only code inside pre, meaning fenced or indented blocks, is extracted; inline code stays
        // in the HTML text.
        val codeElements = document.select("pre > code")
        codeElements.forEachIndexed { idx, codeElement ->
            val language = codeElement.classNames().firstOrNull { it.startsWith("language-") }?.removePrefix("language-")
            val text = codeElement.wholeText().trimEnd('\n', '\r')
            codeBlocks.add(MessageBlock.Code(text, language?.takeIf { it.isNotBlank() }))
            val placeholder = "$CODE_PLACEHOLDER_PREFIX$idx$CODE_PLACEHOLDER_SUFFIX"
            // The whole pre element is replaced, and the placeholder index equals the block's
            // position in codeBlocks, which splitIntoBlocks relies on.
            codeElement.parent()?.replaceWith(org.jsoup.nodes.TextNode(placeholder))
        }
        val html = document.body().html()
        return html to codeBlocks
    }

    // "<p>a</p>__CODE_BLOCK_0__<p>b</p>" splits into Text, Code, Text; blank chunks between
    // placeholders are dropped.
    private fun splitIntoBlocks(htmlWithPlaceholders: String, codeBlocks: List<MessageBlock.Code>): List<MessageBlock> {
        if (codeBlocks.isEmpty()) {
            return if (htmlWithPlaceholders.isNotBlank()) listOf(MessageBlock.Text(htmlWithPlaceholders)) else emptyList()
        }
        val blocks = mutableListOf<MessageBlock>()
        var lastIndex = 0
        codePlaceholderRegex.findAll(htmlWithPlaceholders).forEach { match ->
            if (match.range.first > lastIndex) {
                val chunk = htmlWithPlaceholders.substring(lastIndex, match.range.first)
                if (chunk.isNotBlank()) blocks.add(MessageBlock.Text(chunk))
            }
            val idx = match.groupValues[1].toInt()
            // An index with no matching block yields no block, but its placeholder text is still
            // cut out of the output.
            codeBlocks.getOrNull(idx)?.let { blocks.add(it) }
            lastIndex = match.range.last + 1
        }
        if (lastIndex < htmlWithPlaceholders.length) {
            val tail = htmlWithPlaceholders.substring(lastIndex)
            if (tail.isNotBlank()) blocks.add(MessageBlock.Text(tail))
        }
        return blocks
    }

    companion object {
        private const val CODE_PLACEHOLDER_PREFIX = "__CODE_BLOCK_"
        private const val CODE_PLACEHOLDER_SUFFIX = "__"
        /**
         * Shared by both checks: it rejects web hosts whose tld is an extension, and it marks bare
         * names with these extensions as files.
         */
        private val FILE_EXTENSIONS = setOf(
            "c", "cc", "cpp", "cs", "css", "csv", "dart", "go", "gradle", "groovy",
            "h", "hpp", "html", "ini", "java", "js", "json", "jsx", "kt", "kts",
            "less", "lock", "lua", "md", "php", "properties", "proto", "py", "r", "rb",
            "rs", "scala", "scss", "sh", "sql", "svg", "swift", "toml", "ts", "tsx",
            "txt", "xml", "yaml", "yml", "zsh"
        )
        /**
         * Compared against the last path segment, so "config/.env" links as a file too.
         */
        private val SPECIAL_FILE_NAMES = setOf(
            ".env", ".gitignore", ".editorconfig", ".prettierrc", ".eslintrc", ".npmrc", ".yarnrc"
        )
    }
}
