// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileTypeManager with the members Cod3 calls.
// Types come by file name, then by extension; a file of no known type whose first bytes look like text is
// plain text (as the IDE detects it), else UNKNOWN.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import java.util.Locale

class FileTypeManager private constructor() : FileTypeRegistry() {

    /**
     * This stub has a fixed list of types. The platform's FileTypeManager also registers types
     * from plugins' fileType extensions and from the user's file type associations, so a type that
     * a plugin declares is unknown here.
     */
    private val types: List<FileType> = listOf(
        PlainTextFileType.INSTANCE,
        StandInFileType("Kotlin", "Kotlin", listOf("kt", "kts"), color = Color(0x7F52FF)),
        StandInFileType("JAVA", "Java", listOf("java"), color = Color(0xB07219)),
        StandInFileType("Groovy", "Groovy", listOf("groovy", "gradle"), color = Color(0x4298B8)),
        StandInFileType("Scala", "Scala", listOf("scala", "sc"), color = Color(0xC22D40)),
        StandInFileType("Python", "Python", listOf("py", "pyi", "pyw"), color = Color(0x3572A5)),
        StandInFileType("JavaScript", "JavaScript", listOf("js", "mjs", "cjs", "jsx"), color = Color(0xC9B11B)),
        StandInFileType("TypeScript", "TypeScript", listOf("ts", "mts", "cts"), color = Color(0x3178C6)),
        StandInFileType("TypeScript JSX", "TypeScript JSX", listOf("tsx"), color = Color(0x3178C6)),
        StandInFileType("JSON", "JSON", listOf("json", "jsonl", "json5"), color = Color(0x6D7A87)),
        StandInFileType("YAML", "YAML", listOf("yaml", "yml"), color = Color(0xCB171E)),
        StandInFileType("XML", "XML", listOf("xml", "xsd", "xsl", "xslt", "pom", "iml", "svg"), color = Color(0x0060AC)),
        StandInFileType("HTML", "HTML", listOf("html", "htm", "xhtml"), color = Color(0xE34C26)),
        StandInFileType("CSS", "CSS", listOf("css"), color = Color(0x563D7C)),
        StandInFileType("SCSS", "Sass", listOf("scss", "sass", "less"), color = Color(0xC6538C)),
        StandInFileType("Markdown", "Markdown", listOf("md", "markdown", "mdx"), label = "md", color = Color(0x3B6E9F)),
        StandInFileType("Shell Script", "Shell script", listOf("sh", "bash", "zsh", "fish"), color = Color(0x4EAA25)),
        StandInFileType("Batch", "Windows batch", listOf("bat", "cmd", "ps1"), color = Color(0x4D5A66)),
        StandInFileType("Go", "Go", listOf("go"), color = Color(0x00ADD8)),
        StandInFileType("Rust", "Rust", listOf("rs"), color = Color(0xA25C2D)),
        StandInFileType("C", "C", listOf("c", "h"), color = Color(0x555555)),
        StandInFileType("C++", "C++", listOf("cpp", "cc", "cxx", "hpp", "hh", "hxx"), color = Color(0xF34B7D)),
        StandInFileType("C#", "C#", listOf("cs"), color = Color(0x178600)),
        StandInFileType("Swift", "Swift", listOf("swift"), color = Color(0xF05138)),
        StandInFileType("ObjectiveC", "Objective-C", listOf("m", "mm"), color = Color(0x438EFF)),
        StandInFileType("Dart", "Dart", listOf("dart"), color = Color(0x00B4AB)),
        StandInFileType("Ruby", "Ruby", listOf("rb", "rake", "gemspec"), color = Color(0x701516)),
        StandInFileType("PHP", "PHP", listOf("php"), color = Color(0x4F5D95)),
        StandInFileType("Lua", "Lua", listOf("lua"), color = Color(0x000080)),
        StandInFileType("R", "R", listOf("r"), color = Color(0x198CE7)),
        StandInFileType("SQL", "SQL", listOf("sql"), color = Color(0xE38C00)),
        StandInFileType("Properties", "Properties", listOf("properties", "env", "ini", "cfg", "conf"), label = "prop", color = Color(0x6D7A87)),
        StandInFileType("TOML", "TOML", listOf("toml"), color = Color(0x9C4221)),
        StandInFileType("Vue.js", "Vue", listOf("vue"), color = Color(0x41B883)),
        StandInFileType("Svelte", "Svelte", listOf("svelte"), color = Color(0xFF3E00)),
        StandInFileType("Dockerfile", "Dockerfile", listOf("dockerfile"), label = "dkr", color = Color(0x384D54), fileNames = listOf("Dockerfile", "Containerfile")),
        StandInFileType("Makefile", "Makefile", listOf("mk", "make"), label = "mk", color = Color(0x427819), fileNames = listOf("Makefile", "GNUmakefile")),
        StandInFileType("Image", "Image", listOf("png", "jpg", "jpeg", "gif", "bmp", "ico", "webp", "tiff"), isBinary = true, label = "img", color = Color(0x9B59B6)),
        StandInFileType("ARCHIVE", "Archive", listOf("zip", "jar", "war", "tar", "gz", "tgz", "bz2", "xz", "7z", "rar"), isBinary = true, label = "zip", color = Color(0x795548)),
        StandInFileType("CLASS", "Java class", listOf("class"), isBinary = true, label = "cls", color = Color(0x795548)),
        StandInFileType("PDF", "PDF", listOf("pdf"), isBinary = true, color = Color(0xD32F2F)),
        StandInFileType("Native", "Native library", listOf("so", "dll", "dylib", "exe", "bin", "o", "a"), isBinary = true, label = "bin", color = Color(0x455A64)),
    )

    private val byExtension: Map<String, FileType> = buildMap {
        for (t in types) if (t is StandInFileType) for (e in t.extensions) putIfAbsent(e, t)
    }
    private val byFileName: Map<String, FileType> = buildMap {
        for (t in types) if (t is StandInFileType) for (n in t.fileNames) put(n.lowercase(Locale.ROOT), t)
    }

    override val registeredFileTypes: Array<FileType> get() = (types + FileTypes.UNKNOWN).toTypedArray()

    override fun getFileTypeByExtension(extension: String): FileType =
        byExtension[extension.lowercase(Locale.ROOT)] ?: FileTypes.UNKNOWN

    override fun getFileTypeByFileName(fileName: String): FileType {
        val name = fileName.substringAfterLast('/').substringAfterLast('\\')
        byFileName[name.lowercase(Locale.ROOT)]?.let { return it }
        val dot = name.lastIndexOf('.')
        return if (dot >= 0) getFileTypeByExtension(name.substring(dot + 1)) else FileTypes.UNKNOWN
    }

    override fun getFileTypeByFile(file: VirtualFile): FileType {
        val type = getFileTypeByFileName(file.name)
        if (type != FileTypes.UNKNOWN || file.isDirectory) return type
        return if (looksLikeText(file)) PlainTextFileType.INSTANCE else FileTypes.UNKNOWN
    }

    override fun findFileTypeByName(fileTypeName: String): FileType? = registeredFileTypes.firstOrNull { it.name == fileTypeName }

    /** No NUL byte and mostly printable in the first 1024 bytes; empty files count as text. */
    private fun looksLikeText(file: VirtualFile): Boolean = try {
        val head = file.inputStream.use { it.readNBytes(1024) }
        head.none { it == 0.toByte() } &&
            head.count { b -> val v = b.toInt() and 0xFF; v < 0x09 || (v in 0x0E..0x1F) } * 20 <= head.size
    } catch (e: Exception) {
        false
    }

    companion object {
        private val INSTANCE by lazy { FileTypeManager() }

        @JvmStatic fun getInstance(): FileTypeManager = INSTANCE
    }
}
