/*
 * Lays out one full-width row in the card detail column: an audio icon, a label that takes the
 * leftover width, and a VoicePlayButton whose clicks go through VoicePlayClick. All state comes in
 * from the caller, so the row itself holds nothing.
 */
package com.zenmevo.ent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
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
        Modifier
          .fillMaxWidth()
          .padding(
            horizontal = 12.dp,
            vertical = 8.dp
          ),
      verticalAlignment =
        Alignment
          .CenterVertically
    ) {
      // The icon is decorative, with a null contentDescription, and uses a fixed tint rather than
      // a theme color.
      Icon(
        imageVector = Icons.Rounded.AudioFile,
        contentDescription = null,
        tint = Color(0xFF1565C0)
      )
      Spacer(
        Modifier
          .width(10.dp)
      )
      // weight(1f) gives the text all width left after the icon, the 10dp spacer and the button,
      // which pushes the button to the row's end.
      Text(
        text = "\u5361\u7247\u8bed\u97f3",
        modifier = Modifier.weight(1f),
        fontWeight =
          FontWeight
            .Medium,
        style =
          MaterialTheme.typography.bodyMedium
      )
      // Reading playingVoice.value here makes the button recompose whenever the flag changes; a
      // new VoicePlayClick is built on each recomposition.
      VoicePlayButton(
        playingVoice.value,
        VoicePlayClick(playingVoice, card, scope, busy, err)
      )
    }
}
