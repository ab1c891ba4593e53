// Stand-in for the IntelliJ Platform (the host, which can't be had here): Decompressor with the members Cod3 calls —
// Zip (java.util.zip, plus the Unix mode bits of the central directory) and Tar (plain or gzip-compressed,
// ustar/GNU/pax names, modes and symbolic links). Entries that would land outside the target are refused.
package com.intellij.util.io

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.util.zip.GZIPInputStream
import java.util.zip.ZipFile

abstract class Decompressor protected constructor(protected val source: Path) {

    abstract fun extract(outputDir: Path)

    protected fun target(outputDir: Path, entryName: String): Path {
        val root = outputDir.toAbsolutePath().normalize()
        val name = entryName.replace('\\', '/').trimStart('/')
        val target = root.resolve(name).normalize()
        if (!target.startsWith(root)) throw IOException("Invalid entry name: $entryName")
        return target
    }

    protected fun applyMode(file: Path, mode: Int) {
        if (mode == 0) return
        val perms = mutableSetOf<PosixFilePermission>()
        val bits = listOf(
            0b100_000_000 to PosixFilePermission.OWNER_READ, 0b010_000_000 to PosixFilePermission.OWNER_WRITE,
            0b001_000_000 to PosixFilePermission.OWNER_EXECUTE, 0b000_100_000 to PosixFilePermission.GROUP_READ,
            0b000_010_000 to PosixFilePermission.GROUP_WRITE, 0b000_001_000 to PosixFilePermission.GROUP_EXECUTE,
            0b000_000_100 to PosixFilePermission.OTHERS_READ, 0b000_000_010 to PosixFilePermission.OTHERS_WRITE,
            0b000_000_001 to PosixFilePermission.OTHERS_EXECUTE,
        )
        for ((bit, p) in bits) if (mode and bit != 0) perms += p
        perms += PosixFilePermission.OWNER_READ
        runCatching { Files.setPosixFilePermissions(file, perms) }
            .onFailure { if (mode and 0b001_001_001 != 0) file.toFile().setExecutable(true) }
    }

    class Zip(source: Path) : Decompressor(source) {
        constructor(source: java.io.File) : this(source.toPath())

        override fun extract(outputDir: Path) {
            Files.createDirectories(outputDir)
            // Unix modes and symbolic links are always restored here. The platform's Zip restores
            // them only after withZipExtensions() is called, and otherwise writes every entry as a
            // plain file.
            val modes = unixModes()
            ZipFile(source.toFile()).use { zip ->
                for (entry in zip.entries()) {
                    val target = target(outputDir, entry.name)
                    val mode = modes[entry.name] ?: 0
                    val isLink = (mode and 0xF000) == 0xA000
                    if (entry.isDirectory) {
                        Files.createDirectories(target)
                        continue
                    }
                    target.parent?.let { Files.createDirectories(it) }
                    if (isLink) {
                        val linkTarget = zip.getInputStream(entry).use { String(it.readAllBytes()) }
                        Files.deleteIfExists(target)
                        Files.createSymbolicLink(target, target.fileSystem.getPath(linkTarget))
                        continue
                    }
                    zip.getInputStream(entry).use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
                    applyMode(target, mode and 0x1FF)
                }
            }
        }

        /** Entry name -> Unix mode, from the "external attributes" of the central directory (0 when absent). */
        private fun unixModes(): Map<String, Int> {
            val modes = HashMap<String, Int>()
            try {
                RandomAccessFile(source.toFile(), "r").use { raf ->
                    val len = raf.length()
                    val tailLen = minOf(len, 65_557L).toInt()
                    val tail = ByteArray(tailLen)
                    raf.seek(len - tailLen)
                    raf.readFully(tail)
                    var eocd = -1
                    for (i in tailLen - 22 downTo 0) {
                        if (le32(tail, i) == 0x06054b50) { eocd = i; break }
                    }
                    if (eocd < 0) return modes
                    val count = le16(tail, eocd + 10)
                    val cdSize = le32(tail, eocd + 12).toLong() and 0xFFFFFFFFL
                    val cdOffset = le32(tail, eocd + 16).toLong() and 0xFFFFFFFFL
                    if (cdOffset + cdSize > len) return modes
                    val cd = ByteArray(cdSize.toInt())
                    raf.seek(cdOffset)
                    raf.readFully(cd)
                    var p = 0
                    repeat(count) {
                        if (p + 46 > cd.size || le32(cd, p) != 0x02014b50) return modes
                        val madeBy = le16(cd, p + 4) shr 8
                        val nameLen = le16(cd, p + 28)
                        val extraLen = le16(cd, p + 30)
                        val commentLen = le16(cd, p + 32)
                        val external = le32(cd, p + 38)
                        val name = String(cd, p + 46, nameLen, Charsets.UTF_8)
                        if (madeBy == 3) modes[name] = (external ushr 16) and 0xFFFF
                        p += 46 + nameLen + extraLen + commentLen
                    }
                }
            } catch (e: IOException) {
                // Without the central directory the files keep default permissions.
            }
            return modes
        }

        private fun le16(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
        private fun le32(b: ByteArray, i: Int) = le16(b, i) or (le16(b, i + 2) shl 16)
    }

    class Tar(source: Path) : Decompressor(source) {
        constructor(source: java.io.File) : this(source.toPath())

        override fun extract(outputDir: Path) {
            Files.createDirectories(outputDir)
            val raw = BufferedInputStream(Files.newInputStream(source))
            raw.mark(2)
            val gz = raw.read() == 0x1f && raw.read() == 0x8b
            raw.reset()
            val input: InputStream = if (gz) GZIPInputStream(raw, 65536) else raw
            input.use { read(it, outputDir) }
        }

        private fun read(input: InputStream, outputDir: Path) {
            val header = ByteArray(512)
            var longName: String? = null
            var longLink: String? = null
            while (true) {
                if (!readBlock(input, header)) return
                if (header.all { it.toInt() == 0 }) return
                val type = header[156].toInt().toChar()
                val size = number(header, 124, 12)
                val mode = number(header, 100, 8).toInt()
                var name = longName ?: run {
                    val base = text(header, 0, 100)
                    val prefix = if (text(header, 257, 6).startsWith("ustar")) text(header, 345, 155) else ""
                    if (prefix.isNotEmpty()) "$prefix/$base" else base
                }
                val link = longLink ?: text(header, 157, 100)
                longName = null; longLink = null
                when (type) {
                    'L' -> { longName = String(readData(input, size), Charsets.UTF_8).trimEnd('\u0000'); continue }
                    'K' -> { longLink = String(readData(input, size), Charsets.UTF_8).trimEnd('\u0000'); continue }
                    'x' -> {
                        val pax = pax(readData(input, size))
                        pax["path"]?.let { longName = it }
                        pax["linkpath"]?.let { longLink = it }
                        continue
                    }
                    'g' -> { skip(input, size); continue }
                }
                if (name.startsWith("./")) name = name.removePrefix("./")
                if (name.isEmpty() || name == ".") { skip(input, size); continue }
                val target = target(outputDir, name)
                when (type) {
                    '5' -> { Files.createDirectories(target); skip(input, size) }
                    '2' -> {
                        target.parent?.let { Files.createDirectories(it) }
                        Files.deleteIfExists(target)
                        Files.createSymbolicLink(target, target.fileSystem.getPath(link))
                        skip(input, size)
                    }
                    '1' -> {
                        target.parent?.let { Files.createDirectories(it) }
                        val from = target(outputDir, link.removePrefix("./"))
                        if (Files.exists(from)) Files.copy(from, target, StandardCopyOption.REPLACE_EXISTING)
                        skip(input, size)
                    }
                    '0', '\u0000', '7' -> {
                        target.parent?.let { Files.createDirectories(it) }
                        Files.newOutputStream(target).use { out ->
                            var left = size
                            val buf = ByteArray(65536)
                            while (left > 0) {
                                val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                                if (n < 0) throw EOFException("Truncated tar entry $name")
                                out.write(buf, 0, n)
                                left -= n
                            }
                        }
                        skipPadding(input, size)
                        applyMode(target, mode and 0x1FF)
                    }
                    else -> skip(input, size)
                }
            }
        }

        private fun readBlock(input: InputStream, block: ByteArray): Boolean {
            var off = 0
            while (off < block.size) {
                val n = input.read(block, off, block.size - off)
                if (n < 0) { if (off == 0) return false else throw EOFException("Truncated tar header") }
                off += n
            }
            return true
        }

        private fun readData(input: InputStream, size: Long): ByteArray {
            val data = input.readNBytes(size.toInt())
            if (data.size.toLong() != size) throw EOFException("Truncated tar entry")
            skipPadding(input, size)
            return data
        }

        private fun skip(input: InputStream, size: Long) {
            val total = (size + 511) / 512 * 512
            var left = total
            while (left > 0) {
                val n = input.skip(left)
                if (n <= 0) { if (input.read() < 0) return else left-- } else left -= n
            }
        }

        private fun skipPadding(input: InputStream, size: Long) {
            val pad = ((512 - size % 512) % 512)
            if (pad > 0) input.readNBytes(pad.toInt())
        }

        private fun text(b: ByteArray, off: Int, len: Int): String {
            var end = off
            while (end < off + len && b[end].toInt() != 0) end++
            return String(b, off, end - off, Charsets.UTF_8)
        }

        /** Octal, or base-256 when the top bit of the first byte is set (GNU large numbers). */
        private fun number(b: ByteArray, off: Int, len: Int): Long {
            if (b[off].toInt() and 0x80 != 0) {
                var v = 0L
                for (i in off + 1 until off + len) v = (v shl 8) or (b[i].toLong() and 0xFF)
                return v
            }
            val s = text(b, off, len).trim().trim('\u0000')
            return if (s.isEmpty()) 0 else s.toLong(8)
        }

        /** Pax records "<len> key=value\n". */
        private fun pax(data: ByteArray): Map<String, String> {
            val out = HashMap<String, String>()
            var p = 0
            while (p < data.size) {
                val space = (p until data.size).firstOrNull { data[it] == ' '.code.toByte() } ?: break
                val len = String(data, p, space - p).toIntOrNull() ?: break
                if (len <= 0 || p + len > data.size) break
                val record = String(data, space + 1, p + len - space - 2, Charsets.UTF_8)
                val eq = record.indexOf('=')
                if (eq > 0) out[record.substring(0, eq)] = record.substring(eq + 1)
                p += len
            }
            return out
        }
    }
}
