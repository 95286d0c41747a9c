/*
 * The host's part for the console driver and the tests: launches the real MainActivity under
 * Robolectric, reads every window's Compose semantics tree, types, clicks, goes back, waits, and
 * answers what the app asks of the outside world (permissions, camera, file picker, microphone,
 * speaker). Nothing of the app's own work is done here.
 */
package com.zenmevo.ent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

/**
 * The microphone: a take writes the given audio file to the recorder's output when it starts; with
 * stopFails its stop throws, as a real recorder's does for a take it could not finish.
 */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    companion object { var audio: File? = null; var stopFails = false; var last: Microphone? = null }

    @Implementation
    override fun start() {
        super.start()
        last = this
        audio?.copyTo(File(outputPath), overwrite = true)
    }

    @Implementation
    override fun stop() {
        super.stop()
        if (stopFails) throw RuntimeException("stop failed")
    }
}

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class AppDriver(granted: List<String> = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
    private var controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    private var answered: ShadowActivity.PermissionsRequest? = null

    init {
        // The speaker: any clip file that exists plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            if (File(ReflectionHelpers.getField<String>(ds, "dataSource")).length() > 0) ShadowMediaPlayer.MediaInfo(1000, 0) else null
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted.toTypedArray())
        // A fresh phone: the app's preferences object outlives one run inside this JVM.
        Store.context = RuntimeEnvironment.getApplication()
        Store.serverUrl = ""; Store.token = ""; Store.envId = ""
        Microphone.stopFails = false
        wakeDisplay()
        controller.setup()
        idle()
    }

    /**
     * Compose draws through one frame dispatcher for the whole JVM; frames it asked for in an
     * earlier run here were dropped with that run's looper, which would leave it waiting forever.
     */
    private fun wakeDisplay() {
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(ui.choreographer, "mFrameScheduled", false)
        val callback = ReflectionHelpers.getField<Any>(ui, "dispatchCallback")
        (callback as Runnable).run()
        ui.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
    }

    /** Closes the app and starts it again. */
    fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        answered = null
        idle()
    }

    /** Lets the app run for about ms of both real and looper time, answering permission prompts. */
    fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The display's part: lay out what changed (a phone does it when it draws the frame).
            composeRoots().forEach { it.measureAndLayoutForTest() }
            val req = shadowOf(activity).lastRequestedPermission
            if (req != null && req !== answered) {
                answered = req
                val results = req.requestedPermissions.map {
                    if (activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) 0 else -1
                }
                activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results.toIntArray())
                shadowOf(Looper.getMainLooper()).idle()
            }
            if (ms > 0) Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every semantics node of every window, in drawing order, the last window (a dialog) last. */
    fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        return composeRoots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun composeRoots() = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }.flatMap { roots(it) }

    private fun text(n: SemanticsNode): String = listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    /** The screen as lines: texts, [button …] for what can be clicked, [field: value] for inputs, the last toast. */
    fun screen(): String = nodes().mapNotNull { n ->
        val t = text(n)
        when {
            n.config.contains(SemanticsActions.SetText) ->
                "[field: ${n.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()}]"
            n.config.contains(SemanticsActions.OnClick) && t.isNotEmpty() -> "[button $t]"
            n.config.contains(SemanticsActions.OnClick) ->
                n.children.map { text(it) }.filter { it.isNotEmpty() }.joinToString(" ").let { if (it.isEmpty()) null else "[button $it]" }
            t.isNotEmpty() -> t
            else -> null
        }
    }.plus(listOfNotNull(ShadowToast.getTextOfLatestToast()?.let { "toast: $it" })).joinToString("\n")

    fun has(text: String) = nodes().any { text(it).contains(text) } || ShadowToast.getTextOfLatestToast()?.contains(text) == true

    /** Waits until some node or the last toast shows text; false when ms pass first. */
    fun waitFor(text: String, ms: Long = 20000): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (has(text)) return true; idle(100) }
        return false
    }

    private fun find(text: String, all: List<SemanticsNode> = nodes()): SemanticsNode {
        return all.lastOrNull { text(it) == text } ?: all.lastOrNull { text(it).contains(text) }
            ?: throw AssertionError("no \"$text\" on screen:\n${screen()}")
    }

    /** Types into the field labelled label: the field holding that text, or the first field after it. */
    fun type(label: String, value: String) {
        val all = nodes()
        val at = all.indexOf(find(label, all))
        var n: SemanticsNode? = all[at]
        while (n != null && !n.config.contains(SemanticsActions.SetText)) n = n.parent
        val field = n ?: all.drop(at).first { it.config.contains(SemanticsActions.SetText) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Clicks the nearest clickable node at or above the node showing text. */
    fun click(text: String) {
        var n: SemanticsNode? = find(text)
        while (n != null && !n.config.contains(SemanticsActions.OnClick)) n = n.parent
        (n ?: throw AssertionError("\"$text\" cannot be clicked")).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the first clickable node drawn after the node showing text (e.g. a row's icon button). */
    fun clickAfter(text: String) {
        val all = nodes()
        all.drop(all.indexOf(find(text, all))).first { it.config.contains(SemanticsActions.OnClick) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun back() { activity.onBackPressedDispatcher.onBackPressed(); idle() }

    private fun answer(action: String, data: Intent) {
        val req = shadowOf(activity).nextStartedActivityForResult
        if (req?.intent?.action != action) throw AssertionError("the app asked for ${req?.intent?.action}, not $action")
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, data)
        idle()
    }

    /** The camera: a picture of a QR code holding text, or of nothing when text is empty. */
    fun camera(text: String) {
        val size = 240
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        if (text.isNotEmpty()) {
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            for (x in 0 until size) for (y in 0 until size) if (m[x, y]) bitmap.setPixel(x, y, Color.BLACK)
        }
        answer(MediaStore.ACTION_IMAGE_CAPTURE, Intent().putExtra("data", bitmap))
    }

    /** The file picker: the given files, as file Uris. */
    fun pick(files: List<File>) {
        val data = Intent()
        val uris = files.map { Uri.fromFile(it) }
        data.clipData = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
        answer(Intent.ACTION_GET_CONTENT, data)
    }

    /** Intents the app sent to other apps since the last call (e.g. a chooser to view a file). */
    fun sent(): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
}
