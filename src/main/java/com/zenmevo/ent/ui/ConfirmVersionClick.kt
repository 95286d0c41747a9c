/*
 * Confirms adding a new version to a board card. It uploads the picked files and any recorded
 * voice, then sends them with the card's current note through Api.updateContent. It stores the
 * returned card and clears the selections.
 */
package com.zenmevo.ent.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenmevo.ent.api.Api
import com.zenmevo.ent.api.BoardCard
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmVersionClick(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val addingVer: MutableState<Boolean>,
    private val pickedFiles: MutableState<List<File>>,
    private val newVoice: MutableState<File?>,
    private val err: MutableState<String>,
    private val card: MutableState<BoardCard>
) : () -> Unit {
        override fun invoke() {
            // Repeat taps are ignored while a request runs, because the coroutine sets addingVer.
            if (addingVer.value) return
            // With no picked files and no recording, only a toast is shown and nothing is
            // uploaded.
            if (pickedFiles.value.isEmpty() && newVoice.value == null) { Toast.makeText(ctx, "请选择文件或先录音", Toast.LENGTH_SHORT).show(); return }
            scope.launch {
                addingVer.value = true; err.value = ""
                try {
                    // An empty file list skips the upload and sends an empty list of file refs.
                    val fileRefs = if (pickedFiles.value.isNotEmpty()) Api.uploadFiles(pickedFiles.value) else emptyList()
                    val voiceRef = newVoice.value?.let { Api.uploadVoice(it) }
                    val updated = Api.updateContent(card.value.id, card.value.note, fileRefs, voiceRef)
                    card.value = updated
                    pickedFiles.value = emptyList(); newVoice.value = null
                    Toast.makeText(ctx, "已生成新版本", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) { err.value = e.message ?: "失败" } finally { addingVer.value = false }
            }
        }
    }
