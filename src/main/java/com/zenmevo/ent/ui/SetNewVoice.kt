/*
 * Callback writing a chosen voice file, or null, into shared Compose state.
 */
package com.zenmevo.ent.ui

import androidx.compose.runtime.MutableState
import java.io.File

internal class SetNewVoice(
    private val newVoiceState: MutableState<File?>
) : (File?) -> Unit
{
    override fun invoke(newVoice: File?) { newVoiceState.value = newVoice }
}
