/*
 * Builds a Compose card for recording, replaying and deleting one voice clip, plus a standalone
 * play/stop icon button. VoiceRecorderRow keeps recording, elapsed-seconds and playing flags in
 * remembered state. A mic tap requests RECORD_AUDIO, and only on a grant does it launch onRecord
 * in the composition's coroutine scope, passing setters for those flags. The parent owns the clip:
 * it passes voiceFile in and gets changes back through onChange, and a non-null voiceFile is what
 * makes the playback and delete controls appear.
 */
package com.zenmevo.ent.ui

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenmevo.ent.util.Voice
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The seconds count changes only through the ticking effect and the setter handed to
 * onRecord, so after stopping it keeps its last count for the recorded-length label.
 */
@Composable
fun VoiceRecorderRow(
    voiceFile: File?,
    onChange: (File?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var recording by remember { mutableStateOf(false) }
    var seconds by remember { mutableStateOf(0) }
    var playing by remember { mutableStateOf(false) }
    // Recording starts only from this permission callback; a denied request shows the microphone
    // toast instead and leaves recording false.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) scope.launch { onRecord(ctx, { seconds = it }, { recording = it }) } else
            Toast.makeText(ctx, "需要麦克风权限才能录音", Toast.LENGTH_SHORT).show()
    }
    // Counts recorded seconds while recording is active
    LaunchedEffect(recording) { while (recording) { delay(1000); seconds++ } }

    OutlinedCard(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.Start, Alignment.CenterVertically) {
            if (recording) {
                // Stopping hands onChange to stopRecording and clears recording through the
                // callback, which also ends the ticking loop because that effect is keyed on
                // recording.
                Button({ stopRecording(onChange, ctx, { recording = false }, {}) },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                    Icon(Icons.Rounded.Stop, null); Spacer(Modifier.width(6.dp)); Text("停止 ${seconds}s")
                }
            } else {
                // Every tap goes through the permission launcher, even when permission is already
                // granted; the label switches to re-record once a clip exists.
                OutlinedButton({ permLauncher.launch(Manifest.permission.RECORD_AUDIO) }) {
                    Icon(Icons.Rounded.Mic, null); Spacer(Modifier.width(6.dp)); Text(if (voiceFile != null) "重录" else "录音")
                }
            }
            Spacer(Modifier.width(12.dp))
            if (voiceFile != null) {
                Text("已录音 ${seconds}s", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.width(8.dp))
                // Passes the current playing flag so togglePlayback can choose between starting
                // and stopping, and reports the new value through the setter.
                IconButton({ togglePlayback(voiceFile, playing) { playing = it } }) {
                    Icon(if (playing) Icons.Rounded.Stop else Icons.Rounded.PlayArrow, "播放语音")
                }
                // Remembered per onChange, so the lambda is rebuilt when the parent supplies a new
                // callback; it stops a playing clip and clears the flag before telling the parent
                // the clip is gone.
                val deleteVoice = remember(onChange) {
                    { if (playing) Voice.stopPlayback(); playing = false; onChange(null) }
                }
                IconButton(deleteVoice) {
                    Icon(Icons.Rounded.Delete, "删除语音")
                }
            }
        }
    }
}

/**
 * Stateless variant: the caller owns the playing flag and the click action, and the icon flips
 * between stop and play to match.
 */
@Composable
fun VoicePlayButton(playing: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            if (playing) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
            contentDescription = "播放语音",
        )
    }
}

/** Starts a take: resets the seconds and sets recording, or shows a short message on failure. */
internal fun onRecord(ctx: Context, setSeconds: (Int) -> Unit, setRecording: (Boolean) -> Unit) {
    if (Voice.startRecording() == null) {
        Toast.makeText(ctx, "无法开始录音", Toast.LENGTH_SHORT).show(); return
    }
    setSeconds(0); setRecording(true)
}

/** Ends the take and hands the clip, or null for an empty take, to onChange. */
internal fun stopRecording(onChange: (File?) -> Unit, ctx: Context, onStopped: () -> Unit, onEmpty: () -> Unit) {
    val f = Voice.stopRecording()
    onStopped()
    if (f == null) { onEmpty(); Toast.makeText(ctx, "录音为空", Toast.LENGTH_SHORT).show() }
    onChange(f)
}

/** Plays the clip's bytes, or stops when playing, and reports the new state. */
internal fun togglePlayback(file: File, playing: Boolean, setPlaying: (Boolean) -> Unit) {
    if (playing) { Voice.stopPlayback(); setPlaying(false) } else setPlaying(Voice.play(file.readBytes()))
}
