/*
 * Suspend action that fetches the card's voice note and plays it through util.Voice; the flag is
 * set while it plays.
 */
package com.zenmevo.ent.ui

import androidx.compose.runtime.MutableState
import com.zenmevo.ent.api.Api
import com.zenmevo.ent.api.BoardCard
import com.zenmevo.ent.util.Voice

internal class PlayVoiceAction(
  private val card: MutableState<BoardCard>,
  private val playingVoice: MutableState<Boolean>
) : suspend () -> Unit {
  override suspend fun invoke() {
    val bytes = Api.fetchVoice(card.value.voiceRef)
    if (!Voice.play(bytes)) throw Exception("\u64ad\u653e\u5931\u8d25")
    playingVoice.value = true
  }
}
