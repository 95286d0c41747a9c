/*
 * Lays out one full-width row in the card detail column: an audio icon, a label that takes the
 * leftover width, and a VoicePlayButton whose clicks go through VoicePlayClick. All state comes in
 * from the caller, so the row itself holds nothing.
 */
package com.zenmevo.ent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.zenmevo.ent.api.BoardCard
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.VoiceRowContent(
  playingVoice: MutableState<Boolean>,
  card: MutableState<BoardCard>,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  err: MutableState<String>
) {
    Row(
      modifier =
        androidx.compose.ui.Modifier
          .fillMaxWidth()
          .padding(
            horizontal = 12.dp,
            vertical = 8.dp
          ),
      verticalAlignment =
        androidx.compose.ui.Alignment
          .CenterVertically
    ) {
      // The icon is decorative, with a null contentDescription, and uses a fixed tint rather than
      // a theme color.
      androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Rounded.AudioFile,
        contentDescription = null,
        tint = androidx.compose.ui.graphics.Color(0xFF1565C0)
      )
      androidx.compose.foundation.layout.Spacer(
        androidx.compose.ui.Modifier
          .width(10.dp)
      )
      // weight(1f) gives the text all width left after the icon, the 10dp spacer and the button,
      // which pushes the button to the row's end.
      androidx.compose.material3.Text(
        text = "\u5361\u7247\u8bed\u97f3",
        modifier = androidx.compose.ui.Modifier.weight(1f),
        fontWeight =
          androidx.compose.ui.text.font.FontWeight
            .Medium,
        style =
          androidx.compose.material3.MaterialTheme.typography.bodyMedium
      )
      // Reading playingVoice.value here makes the button recompose whenever the flag changes; a
      // new VoicePlayClick is built on each recomposition.
      VoicePlayButton(
        playingVoice.value,
        VoicePlayClick(playingVoice, card, scope, busy, err)
      )
    }
}
