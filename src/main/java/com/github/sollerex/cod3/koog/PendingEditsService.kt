/*
 * Holds proposed whole-file rewrites for a project until they are applied or discarded, each keyed
 * by a random id in a concurrent map. register stores the text the file is expected to still
 * contain together with the replacement, and updateWithModification can swap in user-edited text
 * while keeping the first proposal. apply checks the disk still matches, writes and reformats
 * inside one write command, opens the file, records chat-bound changes with AgentChangeTracker,
 * then drops the edit. Each successful change to the map calls the registered listeners, and most
 * outcomes are reported as metrics; bulk apply and discard select edits by chat id.
 */
package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.toolWindow.chat.service.AgentChangeTracker
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CodeStyleManager
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class PendingEditsService(private val project: Project) {

    private val logger = Logger.getInstance(PendingEditsService::class.java)
    /**
     * Entries are never mutated in place; an update stores a new copy under the same id.
     */
    private val edits = ConcurrentHashMap<String, PendingEdit>()
    /**
     * A plain set, so adding the same lambda instance twice keeps one registration and it is
     * called once per change.
     */
    private val listeners = mutableSetOf<() -> Unit>()
    
    private val metrics: MetricService
        get() = MetricService.getInstance()

    /**
     * before is the complete file text that must match the disk at apply time; after is what gets
     * written. aiProposedContent defaults to after at construction, so it keeps the first proposal
     * when later copies change after.
     */
    data class PendingEdit(
        val id: String,
        val path: String,
        val target: Path,
        val before: String,
        val after: String,
        val chatId: Int?,
        val aiProposedContent: String = after,  // Original AI proposal
        val modifiedByUser: Boolean = false  // Track if user modified
    )
    
    sealed class ApplyOutcome {
        object Applied : ApplyOutcome()
        object NotFound : ApplyOutcome()
        data class Failed(val reason: String) : ApplyOutcome()
    }

    /**
     * Every call gets a fresh id, so registering the same path twice gives two independent pending
     * edits.
     */
    fun register(path: String, target: Path, before: String, after: String, chatId: Int?): PendingEdit {
        val edit = PendingEdit(
            id = UUID.randomUUID().toString(),
            path = path, 
            target = target, 
            before = before, 
            after = after, 
            chatId = chatId
        )
        edits[edit.id] = edit
        notifyListeners()
        return edit
    }

    fun get(id: String): PendingEdit? = edits[id]
    
    /**
     * Scans every edit; edits registered with a null chatId never match.
     */
    fun hasPendingForChat(chatId: Int): Boolean =
        edits.values.any { it.chatId == chatId }

    fun updateWithModification(id: String, modifiedContent: String): Boolean {
        val edit = edits[id] ?: return false
        // copy leaves aiProposedContent untouched, so after several modifications it still holds
        // the first proposal.
        val updated = edit.copy(
            after = modifiedContent,
            modifiedByUser = true
        )
        edits[id] = updated
        notifyListeners()
        return true
    }
    
    fun getModificationInfo(id: String): ModificationInfo? {
        val edit = edits[id] ?: return null
        return ModificationInfo(
            originalProposal = edit.aiProposedContent,
            currentContent = edit.after,
            wasModified = edit.modifiedByUser
        )
    }
    
    data class ModificationInfo(
        val originalProposal: String,
        val currentContent: String,
        val wasModified: Boolean
    )

    data class ApplyAllOutcome(val applied: Int, val failed: List<String>)

    /**
     * Returns null when nothing matches, which callers can tell apart from a run where every edit
     * failed. Example: three edits where one file changed on disk gives applied 2, one failure
     * string, and status "partial".
     */
    fun applyAllForChat(chatId: Int): ApplyAllOutcome? {
        /**
         * filter copies the matches into a list, so apply removing entries from the map does not
         * disturb this loop.
         */
        val pending = edits.values.filter { it.chatId == chatId }
        if (pending.isEmpty()) return null

        var applied = 0
        val failures = mutableListOf<String>()

        pending.forEach { edit ->
            when (val outcome = apply(edit.id)) {
                is ApplyOutcome.Applied -> applied++
                is ApplyOutcome.Failed -> failures.add("${edit.path}: ${outcome.reason}")
                // Reached when another call removed the edit between the snapshot and this apply.
                ApplyOutcome.NotFound -> Unit
            }
        }

        /**
         * apply already notifies after each success; this extra call also fires when every edit
         * failed.
         */
        notifyListeners()
        
        metrics.collect(
            Metric.MetricID.EDIT_APPLY_ALL, mapOf(
                Metric.MetricParams.CHAT_ID.key to chatId.toString(),
                Metric.MetricParams.COUNT.key to applied.toString(),
                Metric.MetricParams.STATUS.key to if (failures.isEmpty()) "success" else "partial"
            )
        )
        
        return ApplyAllOutcome(applied, failures)
    }

    fun discardAllForChat(chatId: Int): Int {
        // filterValues builds a separate map, so removing from edits while iterating its keys is
        // fine.
        val matchingKeys = edits.filterValues { it.chatId == chatId }.keys
        matchingKeys.forEach { edits.remove(it) }
        if (matchingKeys.isNotEmpty()) {
            notifyListeners()
            metrics.collect(
                Metric.MetricID.EDIT_DISCARD_ALL, mapOf(
                    Metric.MetricParams.CHAT_ID.key to chatId.toString(),
                    Metric.MetricParams.COUNT.key to matchingKeys.size.toString()
                )
            )
        }
        return matchingKeys.size
    }

    fun discard(id: String) {
        val edit = edits.remove(id)
        if (edit != null) {
            notifyListeners()
            metrics.collect(
                Metric.MetricID.EDIT_DISCARDED, mapOf(
                    Metric.MetricParams.VALUE.key to edit.path,
                    Metric.MetricParams.CHAT_ID.key to (edit.chatId?.toString() ?: "")
                )
            )
        }
    }

    fun apply(id: String): ApplyOutcome {
        val edit = edits[id] ?: return ApplyOutcome.NotFound
        return try {
            // Refreshing first lets changes made outside the IDE show up before the comparison.
            val virtualFile = LocalFileSystem.getInstance()
                .refreshAndFindFileByPath(edit.target.toString())
                ?: throw IllegalStateException("Cannot find ${edit.target}")

            val diskContent = VfsUtil.loadText(virtualFile)
            // Exact string equality, so a line ending or whitespace difference also fails. The
            // edit stays pending so it can still be discarded.
            if (diskContent != edit.before) {
                metrics.collect(
                    Metric.MetricID.ERROR, mapOf(
                        Metric.MetricParams.ERROR.key to "File changed before apply",
                        Metric.MetricParams.VALUE.key to edit.path,
                        Metric.MetricParams.CHAT_ID.key to (edit.chatId?.toString() ?: "")
                    )
                )
                return ApplyOutcome.Failed("File has changed since edit was proposed.")
            }

            // Writing and reformatting in one command makes them a single undoable step.
            WriteCommandAction.runWriteCommandAction(project) {
                VfsUtil.saveText(virtualFile, edit.after)
                reformatFileIfPossible(virtualFile)
            }
            FileEditorManager.getInstance(project).openFile(virtualFile, true)
            // Only chat-bound edits are recorded; the original proposal is passed only when the
            // user changed the text.
            edit.chatId?.let { chatId ->
                project.service<AgentChangeTracker>().recordChange(
                    chatId,
                    edit.target.toString(),
                    edit.before,
                    edit.after,
                    edit.modifiedByUser,
                    if (edit.modifiedByUser) edit.aiProposedContent else null
                )
            }
            // Removal comes after the write, so an exception thrown earlier leaves the edit
            // pending.
            edits.remove(id)
            notifyListeners()

            metrics.collect(
                Metric.MetricID.EDIT_APPLIED, mapOf(
                    Metric.MetricParams.VALUE.key to edit.path,
                    Metric.MetricParams.CHAT_ID.key to (edit.chatId?.toString() ?: ""),
                    Metric.MetricParams.COUNT.key to "1"
                )
            )
            
            ApplyOutcome.Applied
        } catch (ex: Exception) {
            logger.warn("Failed to apply pending edit $id for ${edit.target}", ex)
            metrics.collect(
                Metric.MetricID.ERROR, mapOf(
                    Metric.MetricParams.ERROR.key to (ex.message ?: "Apply failed"),
                    Metric.MetricParams.VALUE.key to edit.path,
                    Metric.MetricParams.CHAT_ID.key to (edit.chatId?.toString() ?: "")
                )
            )
            ApplyOutcome.Failed(ex.message ?: "Failed to apply edit.")
        }
    }
    
    fun applyWithModification(id: String, modifiedContent: String): ApplyOutcome {
        // The user's text stays stored even if apply then fails, so a retry writes that text.
        if (!updateWithModification(id, modifiedContent)) {
            return ApplyOutcome.NotFound
        }
        return apply(id)
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    private fun notifyListeners() {
        // Listeners run synchronously on whichever thread changed the map.
        listeners.forEach { it() }
    }

    // Best-effort formatting; any failure is ignored.
    private fun reformatFileIfPossible(virtualFile: VirtualFile) {
        runCatching {
            val psiFile = PsiManager.getInstance(project).findFile(virtualFile)
                ?: return@runCatching
            if (psiFile.fileType.isBinary) return@runCatching
            val psiDocumentManager = PsiDocumentManager.getInstance(project)
            // Committing makes the PSI tree match the text just saved before the formatter reads
            // it.
            psiDocumentManager.getDocument(psiFile)?.let { psiDocumentManager.commitDocument(it) }
            CodeStyleManager.getInstance(project).reformat(psiFile)
            psiDocumentManager.getDocument(psiFile)?.let {
                // The document must be unblocked after PSI changes before it can be saved; the
                // formatted text then replaces what saveText wrote.
                psiDocumentManager.doPostponedOperationsAndUnblockDocument(it)
                FileDocumentManager.getInstance().saveDocument(it)
            }
        }
    }
}
