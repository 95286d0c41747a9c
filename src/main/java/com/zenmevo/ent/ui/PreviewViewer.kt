/*
 * Shows a full-screen preview of one shared file fetched from the server. Image files are loaded
 * straight into NetImage and can be pinch-zoomed and panned. Other files first call the
 * preview_doc endpoint, which is parsed into DocInfo; its kind then selects a renderer:
 * server-rendered PDF pages, plain text, flattened sheet rows or slide bullet lists. The top-bar
 * action downloads the file into the cache directory and passes it to openFile so another app can
 * open it.
 */
package com.zenmevo.ent.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmevo.ent.Net
import com.zenmevo.ent.Store
import com.zenmevo.ent.util.NetImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Parsed reply of preview_doc. Only the fields that match kind are read by PreviewScreen; the
 * others keep their defaults of empty lists, empty text or 0 pages.
 */
private data class DocInfo(
    val kind: String,
    val pages: Int,
    val text: String,
    val sheets: List<Pair<String, List<List<String>>>>,
    val slides: List<Pair<String, List<String>>>,
)

/**
 * Parsing is lenient about missing keys. A missing kind becomes "unsupported" and a missing array
 * becomes an empty list. getJSONObject and getJSONArray throw if an element has the wrong type,
 * and PreviewScreen's catch turns that into the error text.
 */
private suspend fun fetchDocInfo(id: Long): DocInfo {
    val j = Net.getJson("/api/files/preview_doc?env_id=${Store.envId}&id=$id")
    val kind = j.optString("kind", "unsupported")
    val text = j.optString("text", "")
    /**
     * optInt gives 0 when the key is absent.
     */
    val pages = j.optInt("pages")
    val sheets = mutableListOf<Pair<String, List<List<String>>>>()
    j.optJSONArray("sheets")?.let { arr ->
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            val rows = mutableListOf<List<String>>()
            s.optJSONArray("rows")?.let { ra ->
                for (r in 0 until ra.length()) {
                    val row = ra.getJSONArray(r)
                    val cells = mutableListOf<String>()
                    // Every cell is read as a string, so numeric cells arrive in their text form,
                    // and rows keep their own lengths.
                    for (c in 0 until row.length()) cells += row.optString(c, "")
                    rows += cells
                }
            }
            // A sheet without a name gets an empty name, which still prints as an empty header in
            // the sheets view.
            sheets += s.optString("name") to rows
        }
    }
    val slides = mutableListOf<Pair<String, List<String>>>()
    j.optJSONArray("slides")?.let { arr ->
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            val lines = mutableListOf<String>()
            s.optJSONArray("lines")?.let { la -> for (k in 0 until la.length()) lines += la.optString(k, "") }
            slides += s.optString("title") to lines
        }
    }
    return DocInfo(kind, pages, text, sheets, slides)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PreviewScreen(fileId: Long, name: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The default "" means a name with no dot is never treated as an image. For example,
    // "Photo.JPG" yields "jpg".
    val ext = name.substringAfterLast('.', "").lowercase()
    val isImage = ext in setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "svg", "heic")

    // info stays null while loading and err stays blank unless the fetch fails. page is zero-based
    // and is passed down to PdfPreview.
    var info by remember { mutableStateOf<DocInfo?>(null) }
    var err by remember { mutableStateOf("") }
    var page by remember { mutableStateOf(0) }
    var downloading by remember { mutableStateOf(false) }

    // Keyed on fileId. Images return at once, so info stays null for them, but the isImage branch
    // below is checked first, so no spinner appears.
    LaunchedEffect(fileId) {
        if (isImage) return@LaunchedEffect
        // The exception message is shown as is, with a fixed fallback when the message is null.
        try { info = fetchDocInfo(fileId) } catch (e: Exception) { err = e.message ?: "预览失败" }
    }

    // System back does the same as the arrow in the top bar.
    BackHandler(onBack = onClose)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    TextButton(enabled = !downloading, onClick = {
                        downloading = true
                        scope.launch {
                            // The download runs on Dispatchers.IO, and openFile then runs back on
                            // the composition's scope. While downloading is true the button is
                            // disabled, which prevents a second overlapping download.
                            try {
                                val file = withContext(Dispatchers.IO) { Net.download(ctx.cacheDir, fileId, name) }
                                openFile(ctx, file)
                            } catch (e: Exception) {
                                Toast.makeText(ctx, e.message ?: "打开失败", Toast.LENGTH_SHORT).show()
                            }
                            // Runs after both success and a caught failure, so the button is
                            // enabled again either way.
                            downloading = false
                        }
                    }) {
                        Icon(Icons.Default.OpenInNew, contentDescription = null)
                        Text(" 用其它应用打开")
                    }
                },
            )
        },
    ) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad)) {
            // Order matters: image first, then error, then loading, and only then the parsed kind.
            when {
                isImage -> ImagePreview(fileId, Modifier.fillMaxSize())
                err.isNotBlank() -> Text(err, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
                info == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                else -> when (info!!.kind) {
                    "pdf" -> PdfPreview(fileId, info!!.pages, page, onPage = { page = it }, modifier = Modifier.fillMaxSize())
                    "text" -> ScrollText(info!!.text)
                    "sheets" -> ScrollText(info!!.sheets.flatMap { (name, rows) ->
                        listOf("【$name】") + rows.map { it.joinToString(" | ") }
                    }.joinToString("\n"))
                    "slides" -> ScrollText(info!!.slides.joinToString("\n\n") { (t, lines) ->
                        buildString { append(t); lines.forEach { append("\n• ").append(it) } }
                    })
                    else -> Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top) {
                        // Reached for "unsupported" and for any kind not matched above.
                        Text("该类型暂不支持在线预览", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(6.dp))
                        Text("请点右上角下载后用本机应用打开。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

@Composable
private fun ImagePreview(fileId: Long, modifier: Modifier) {
    // Zoom and pan state is local to this composable. pointerInput(Unit) keeps a single gesture
    // detector alive across recompositions.
    var scale by remember { mutableStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    val url = "/api/files/preview?env_id=${Store.envId}&id=$fileId"
    NetImage(
        url = url,
        modifier = modifier
            .pointerInput(Unit) {
                // zoom is a per-event factor, so it multiplies: 1.0 × 1.2 × 1.1 gives 1.32. pan
                // adds up in pixels. Rotation and centroid are ignored.
                detectTransformGestures { _, pan, zoom, _ ->
                    scale *= zoom
                    offset += pan
                }
            }
            .graphicsLayer {
                // Applied in graphicsLayer, so gestures only redraw the layer and do not trigger a
                // new layout.
                scaleX = scale
                scaleY = scale
                translationX = offset.x
                translationY = offset.y
            },
    )
}

/**
 * Stateless with respect to the page: the caller owns page, and changes come back through onPage.
 */
@Composable
private fun PdfPreview(fileId: Long, pages: Int, page: Int, onPage: (Int) -> Unit, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        // weight(1f) gives the page image all the height left over after the button row.
        Box(modifier = Modifier.weight(1f).fillMaxWidth().background(Color(0xFFF1F3F5)), contentAlignment = Alignment.TopStart) {
            // page is part of the URL, so each page change yields a new URL and NetImage loads
            // that page. scale=2 is sent to the server with the request.
            NetImage(
                url = "/api/files/preview_pdf?env_id=${Store.envId}&id=$fileId&page=$page&scale=2",
                modifier = Modifier.fillMaxSize(),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With the guard and enabled together, the page cannot drop below 0.
            OutlinedButton(onClick = { if (page > 0) onPage(page - 1) }, enabled = page > 0) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null); Text(" 上一页") }
            // Shown one-based, so page 0 of 3 reads as 1 / 3.
            Text("第 ${page + 1} / $pages 页")
            // With pages = 3, the button is disabled at page 2, which keeps the index inside 0 to
            // pages - 1.
            OutlinedButton(onClick = { if (page < pages - 1) onPage(page + 1) }, enabled = page < pages - 1) { Text("下一页 "); Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }
        }
    }
}

@Composable
private fun ScrollText(text: String) {
    // verticalScroll comes before padding, so the padding scrolls along with the text. The
    // monospace font keeps " | " separated cells roughly lined up.
    Text(
        text = text,
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodyMedium,
    )
}
