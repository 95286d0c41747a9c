/*
 * Shows one board card in detail and lets the user pin or archive it, play its voice note, preview
 * or download its files, add a new version, and read its versions, comments and read receipt. The
 * card is held in a single Compose state that starts from the caller's value. It is replaced as a
 * whole after each server action and by a background poll, so every section re-renders from one
 * snapshot. Most server calls go through a local helper that sets a shared busy flag and writes
 * failures into one error line at the top. Version creation has its own flag instead.
 */
package com.zenmevo.ent.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmevo.ent.api.Api
import com.zenmevo.ent.api.BoardCard
import com.zenmevo.ent.util.formatTime
import com.zenmevo.ent.util.uriToCacheFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen entry point. `initial` only seeds local state; `onPreview` receives a file's id and name
 * when a file row is tapped; `onBack` is called from the top bar's back arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardDetailScreen(
    initial: BoardCard,
    onBack: () -> Unit,
    onPreview: (Long, String) -> Unit,
) {
    // All coroutines launched here are cancelled when the screen leaves composition, which also
    // ends the polling loop and any in-flight upload.
    val scope = rememberCoroutineScope()
    // Captured once so the picker callback and the download action can copy and open files without
    // reading the composition local inside a coroutine.
    val ctx = LocalContext.current

    // `remember` has no key, so a different `initial` passed on recomposition is ignored. After
    // the first composition, only the poll and the action handlers change what is shown.
    val cardState = remember { mutableStateOf(initial) }
    var card by cardState
    // A blank string means no error; any non-blank value is rendered in red above the content.
    val errState = remember { mutableStateOf("") }
    var err by errState
    // True while an `act` block runs; it disables the pin, archive, voice, download and
    // new-version buttons, so only one such action runs at a time.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var showVersions by remember { mutableStateOf(false) }
    var showComments by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }

    // 语音播放
    val playingVoiceState = remember { mutableStateOf(false) }

    // Local cache copies of the files chosen for the next version; cleared only after a version is
    // created successfully.
    val pickedState = remember { mutableStateOf<List<File>>(emptyList()) }
    var picked by pickedState
    // Voice clip recorded for the next version, or null; set by the recorder row and cleared
    // together with `picked`.
    val newVoiceState = remember { mutableStateOf<File?>(null) }
    val newVoice by newVoiceState
    // Separate from `busy`, so an upload shows "上传中…" on its button and can overlap with the poll.
    val addingVerState = remember { mutableStateOf(false) }
    val addingVer by addingVerState

    // 局部辅助：统一异步动作 + 错误呈现
    fun act(tag: String, block: suspend () -> Unit) = cardDetailScreenAct(scope, busyState, errState, tag, block)

    // 每 4 秒轮询刷新本卡，拿到评论与已读回执
    LaunchedEffect(Unit) {
        // Runs until the effect is cancelled. The `Unit` key means it starts once and is not
        // restarted when `card` changes.
        while (true) {
            // The first refresh happens 4 seconds after opening, not immediately, because the
            // delay comes before the fetch.
            delay(4000)
            try {
                // Fetches the whole list with an empty query and picks this card by id. If the
                // card is missing from the list, the current snapshot is kept.
                val latest = Api.listCards("").find { it.id == card.id }
                // Assigns only when the fetched value differs from the current one, which avoids
                // needless recomposition. Failures are swallowed so a network hiccup does not stop
                // the loop or show an error.
                if (latest != null && latest != card) card = latest
            } catch (_: Exception) {}
        }
    }

    // 新建版本：多文件 + 可选语音
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // A new pick replaces the previous selection rather than adding to it. An empty result, as
        // when the chooser is cancelled, keeps the old selection because of the early return
        // above.
        picked = uris.map { uriToCacheFile(ctx, it) }
    }

    // The bar actions and the body read the same `card` state, so a refresh updates the title,
    // icons and sections together.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(card.title, fontWeight = FontWeight.Bold, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Rounded.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    // 置顶/归档都是对"当前卡片"生效
                    IconButton(
                        onClick = {
                            act("置顶") {
                                // Sends the negated flag, so the same button toggles. The card is
                                // then re-fetched instead of flipping the flag locally, so the
                                // display shows the server's result.
                                Api.pinCard(card.id, !card.pinned)
                                // If the poll writes `card` between these two calls, this later
                                // assignment wins.
                                card = Api.getCard(card.id)
                            }
                        },
                        enabled = !busy,
                    ) {
                        Icon(
                            Icons.Rounded.PushPin,
                            contentDescription = if (card.pinned) "取消置顶" else "置顶",
                            tint = if (card.pinned) Color(0xFFFFC107) else MaterialTheme.colorScheme.outline,
                        )
                    }
                    IconButton(
                        onClick = {
                            act("归档") {
                                // The flag is true when the card is not yet archived, so one
                                // button both archives and restores.
                                Api.archiveCard(card.id, card.status != "archived")
                                card = Api.getCard(card.id)
                            }
                        },
                        enabled = !busy,
                    ) {
                        Icon(
                            Icons.Rounded.Archive,
                            contentDescription = if (card.status == "archived") "取消归档" else "归档",
                            tint = if (card.status == "archived") Color(0xFF888888) else MaterialTheme.colorScheme.outline,
                        )
                    }
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // Shows the last failure from `act`, voice playback or version creation until the next
            // action clears it.
            if (err.isNotBlank()) {
                Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(8.dp))
            }

            // 头：状态胶囊 + 作者时间 + 置顶
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Pill colour comes from `statusColor` below, which maps the same four statuses as
                // the label. Any other status falls back to grey with the label "最新".
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = statusColor(card.status),
                ) {
                    // The four known statuses get their own text; an empty or unrecognised status
                    // shows the fallback.
                    val l = when (card.status) {
                        "done" -> "已完成"
                        "doing" -> "进行中"
                        "pending" -> "待办"
                        "archived" -> "已归档"
                        else -> "最新"
                    }
                    Text(
                        l,
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    "${card.author} · ${formatTime(card.createdAt)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Pinned state is shown both here and by the tint of the top-bar pin button.
                if (card.pinned) {
                    Spacer(Modifier.width(8.dp))
                    Icon(Icons.Rounded.PushPin, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFFF59E0B))
                }
            }

            Spacer(Modifier.height(12.dp))

            // 备注
            if (card.note.isNotBlank()) {
                Card(shape = RoundedCornerShape(14.dp)) {
                    Text(
                        card.note,
                        modifier = Modifier.padding(14.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                Spacer(Modifier.height(12.dp))
            }

            // 语音条
            if (card.voiceRef.isNotBlank()) {
                // Shown only when the card has a non-blank voice reference; its id is passed
                // straight to the download call.
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    VoiceRowContent(playingVoiceState, cardState, scope, busyState, errState)
                }
                Spacer(Modifier.height(12.dp))
            }

            // 文件列表
            Text("文件（${card.files.size}）", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // An empty file list shows a placeholder instead of rows; the header above still shows
            // the count, for example "文件（0）".
            if (card.files.isEmpty()) {
                Text("暂无文件", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // One row per file, in the order the server returned them.
                card.files.forEach { f ->
                    // Tapping a row opens the in-app preview; only the download button fetches the file.
                    OutlinedCard(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).clickable(onClick = PreviewFileClick(onPreview, f)),
                    ) { FileRowContent(f, ctx, scope, busyState, errState) }
                }
            }

            Spacer(Modifier.height(8.dp))
            // 新增版本
            Text("新建版本", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // Disabled during an upload so the selection cannot change while the loop below reads
            // it.
            OutlinedButton(
                onClick = PickFileAction(picker),
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && !adding && !addingVer,
            ) {
                Icon(Icons.Rounded.AttachFile, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("选择文件（可多选）")
            }
            // Names of the cached copies are joined with "、" and cut to two lines.
            if (picked.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    picked.joinToString("、", transform = FileNameLabel),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(6.dp))
            // The recorder row owns recording; this screen only keeps the resulting file until the
            // next version is created.
            VoiceRecorderRow(newVoice, SetNewVoice(newVoiceState))
            Spacer(Modifier.height(8.dp))
            // Uploads the picked files and the clip, then makes the new version from them.
            Button(
                onClick = ConfirmVersionClick(ctx, scope, addingVerState, pickedState, newVoiceState, errState, cardState),
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && !adding,
            ) { VersionButtonContent(addingVerState)(this) }

            Spacer(Modifier.height(12.dp))
            HorizontalDivider()
            Spacer(Modifier.height(6.dp))

            // 版本折叠（倒序，最新在上）
            Row(
                modifier = Modifier.fillMaxWidth().clickable { showVersions = !showVersions },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count is always shown, even when the section is collapsed.
                Text("版本记录（${card.versions.size}）", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Icon(if (showVersions) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, contentDescription = null)
            }
            // Collapsed by default; the expanded state is local and resets when the screen is
            // recreated.
            if (showVersions) {
                Spacer(Modifier.height(6.dp))
                if (card.versions.isEmpty()) {
                    Text("暂无版本", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // `reversed()` builds a new list for display and leaves `card.versions` in its
                    // original order.
                    card.versions.reversed().forEach { v ->
                        Card(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                            Column(modifier = Modifier.padding(10.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("@${v.author}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                                    Spacer(Modifier.width(6.dp))
                                    Text(formatTime(v.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                    Spacer(Modifier.weight(1f))
                                    IconButton(
                                        onClick = {
                                            act("置顶") {
                                                // Toggles this version's pin with the negated flag,
                                                // then reloads the whole card, because versions are
                                                // part of the card snapshot.
                                                Api.pinVersion(v.id, !v.pinned)
                                                card = Api.getCard(card.id)
                                            }
                                        },
                                        enabled = !busy,
                                    ) {
                                        Icon(
                                            Icons.Rounded.PushPin,
                                            contentDescription = if (v.pinned) "取消置顶" else "置顶",
                                            tint = if (v.pinned) Color(0xFFFFC107) else MaterialTheme.colorScheme.outline,
                                            modifier = Modifier.size(18.dp),
                                        )
                                    }
                                }
                                // Versions without a summary show only the author, time and pin
                                // button.
                                if (v.summary.isNotBlank()) {
                                    Text(v.summary, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            HorizontalDivider()
            Spacer(Modifier.height(6.dp))

            Row(
                modifier = Modifier.fillMaxWidth().clickable { showComments = !showComments },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count reflects the latest poll, so new comments raise it even while the
                // section is collapsed.
                Text("评论区（${card.comments.size}）", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Icon(if (showComments) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, contentDescription = null)
            }
            // Comments are read-only here; they arrive only through the poll or a re-fetch.
            if (showComments) {
                Spacer(Modifier.height(6.dp))
                if (card.comments.isEmpty()) {
                    Text("暂无评论", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // Comments are rendered in the order received, unlike versions, which are
                    // reversed.
                    card.comments.forEach { c ->
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Text(
                                "${c.author} · ${formatTime(c.createdAt)}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            Text(c.text, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }

            // 已读回执
            card.readInfo?.let { ri ->
                Spacer(Modifier.height(12.dp))
                HorizontalDivider()
                Spacer(Modifier.height(6.dp))
                // The whole receipt block is skipped when the card has no read info. The counts
                // are shown as returned, for example "已读回执：3 / 5 人".
                Text(
                    "已读回执：${ri.readCount} / ${ri.total} 人",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Bottom padding so the last section is not flush with the screen edge when scrolled
            // to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The screen's action rule: busy while the block runs, and the exception's message, or
 * "<tag> 失败" when it has none, as the error line. Overlap is prevented only because the buttons
 * are disabled while busy is true.
 */
internal fun cardDetailScreenAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    tag: String,
    block: suspend () -> Unit,
) {
    scope.launch {
        busy.value = true; err.value = ""
        try { block() } catch (e: Exception) { err.value = e.message ?: "$tag 失败" }
        finally { busy.value = false }
    }
}

// 状态胶囊颜色
private fun statusColor(status: String): Color = when (status) {
    "archived" -> Color(0xFF6B7280)
    "pending" -> Color(0xFFF59E0B)
    "done" -> Color(0xFF10B981)
    "doing" -> Color(0xFF3B82F6)
    else -> Color(0xFF9AA0A6)
}
