// Stand-in for the IntelliJ Platform (the host, which can't be had here): FileDocumentManager with the members Cod3 calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * The documents of files. A file's document is read from the file when first asked for and kept;
 * saving writes it back (with the file's own line separators and charset). Unsaved changes are
 * saved after a short pause in typing; a file changed by someone else (written through the VFS or
 * found changed on disk) is read again into its document.
 */
abstract class FileDocumentManager {
    /** The document of a text file; null for folders and binary files. */
    abstract fun getDocument(file: VirtualFile): Document?

    /** The file a document was read from; null for documents of no file. */
    abstract fun getFile(document: Document): VirtualFile?

    abstract fun saveDocument(document: Document)

    abstract fun saveAllDocuments()

    internal abstract fun isDocumentUnsaved(document: Document): Boolean

    companion object {
        @JvmStatic
        fun getInstance(): FileDocumentManager = Impl
    }

    private object Impl : FileDocumentManager() {
        private val LOG = Logger.getInstance(FileDocumentManager::class.java)
        private const val AUTOSAVE_DELAY_MS = 1500
        private const val DISK_CHECK_MS = 2000

        private class Entry(val file: VirtualFile, val document: DocumentImpl, var crlf: Boolean) {
            @Volatile
            var savedStamp: Long = document.modificationStamp
        }

        private val byFile = ConcurrentHashMap<VirtualFile, Entry>()
        private val byDocument = ConcurrentHashMap<Document, Entry>()
        private val lock = Any()

        private val autosave: Timer by lazy {
            Timer(AUTOSAVE_DELAY_MS) { saveAllDocuments() }.apply { isRepeats = false }
        }

        private val diskCheck: Timer by lazy {
            Timer(DISK_CHECK_MS) {
                val files = byFile.keys.filter { it.isInLocalFileSystem }
                if (files.isNotEmpty()) LocalFileSystem.getInstance().refreshFiles(files, false)
            }.apply { isRepeats = true }
        }

        private val changeListener = object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                SwingUtilities.invokeLater { autosave.restart() }
            }
        }

        init {
            LocalFileSystem.getInstance().addListener({ file, kind, requestor ->
                if (requestor !== this && kind == LocalFileSystem.ChangeKind.CONTENT) fileChangedElsewhere(file)
            }, null)
        }

        override fun getDocument(file: VirtualFile): Document? {
            byFile[file]?.let { return it.document }
            if (file.isDirectory || !file.isValid) return null
            if (file.fileType.isBinary) return null
            val raw = try {
                VfsUtil.loadText(file)
            } catch (e: Exception) {
                LOG.warn("Can't read ${file.path}", e)
                return null
            }
            synchronized(lock) {
                byFile[file]?.let { return it.document }
                val document = DocumentImpl(raw)
                if (!file.isWritable) document.setReadOnly(true)
                val entry = Entry(file, document, raw.contains("\r\n"))
                byFile[file] = entry
                byDocument[document] = entry
                document.addDocumentListener(changeListener)
                SwingUtilities.invokeLater { if (!diskCheck.isRunning) diskCheck.start() }
                return document
            }
        }

        override fun getFile(document: Document): VirtualFile? = byDocument[document]?.file

        override fun isDocumentUnsaved(document: Document): Boolean =
            byDocument[document]?.let { it.savedStamp != it.document.modificationStamp } ?: false

        override fun saveDocument(document: Document) {
            val entry = byDocument[document] ?: return
            if (entry.savedStamp == entry.document.modificationStamp) return
            val file = entry.file
            if (!file.isValid || !file.isWritable) return
            val text = entry.document.text.let { if (entry.crlf) it.replace("\n", "\r\n") else it }
            try {
                file.getOutputStream(this).use { it.write(text.toByteArray(file.charset)) }
                entry.savedStamp = entry.document.modificationStamp
            } catch (e: Exception) {
                LOG.warn("Can't save ${file.path}", e)
            }
        }

        override fun saveAllDocuments() {
            for (entry in byFile.values) saveDocument(entry.document)
        }

        /**
         * The file was written by someone else: its document takes the new text (unsaved changes of
         * the document are dropped, so the next save can't overwrite the new content).
         */
        private fun fileChangedElsewhere(file: VirtualFile) {
            val entry = byFile[file] ?: return
            val reload = Runnable {
                val raw = try {
                    VfsUtil.loadText(file)
                } catch (e: Exception) {
                    return@Runnable
                }
                if (entry.savedStamp != entry.document.modificationStamp) {
                    LOG.info("${file.path} changed on disk while its document had unsaved changes; the disk content wins")
                }
                entry.crlf = raw.contains("\r\n")
                replaceChangedPart(entry.document, DocumentImpl.normalize(raw))
                entry.savedStamp = entry.document.modificationStamp
            }
            if (SwingUtilities.isEventDispatchThread()) reload.run() else SwingUtilities.invokeLater(reload)
        }

        /** Replaces only what differs, so carets, markers and inlays elsewhere stay put. */
        private fun replaceChangedPart(document: DocumentImpl, newText: String) {
            val old = document.text
            if (old == newText) return
            var prefix = 0
            val max = minOf(old.length, newText.length)
            while (prefix < max && old[prefix] == newText[prefix]) prefix++
            var suffix = 0
            while (suffix < max - prefix && old[old.length - 1 - suffix] == newText[newText.length - 1 - suffix]) suffix++
            document.replaceString(prefix, old.length - suffix, newText.substring(prefix, newText.length - suffix))
        }
    }
}
