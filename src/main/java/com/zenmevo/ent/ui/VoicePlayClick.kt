/*
 * Click handler object for the voice button; the current playingVoice value decides between
 * stopping playback directly and passing a PlayVoiceAction, with a label string, to
 * cardDetailScreenAct together with the shared scope, busy and error state.
 */
package com.zenmevo.ent.ui

import androidx.compose.runtime.MutableState
import com.zenmevo.ent.api.BoardCard
import com.zenmevo.ent.util.Voice
import kotlinx.coroutines.CoroutineScope

// Toggles card voice playback: stops it when playing, otherwise starts it as a tracked action.
internal class VoicePlayClick(
  private val playingVoice: MutableState<Boolean>,
  private val card: MutableState<BoardCard>,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val err: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    if (playingVoice.value) {
      // The flag is cleared right after stopping so the button shows its idle state on the next
      // recomposition.
      Voice.stopPlayback()
      playingVoice.value = false
    } else {
      cardDetailScreenAct(scope, busy, err, "\u64ad\u653e\u8bed\u97f3", PlayVoiceAction(card, playingVoice))
    }
  }
}
