/*
 * Click handler for a file's download button: it wraps the file in a DownloadFileAction and hands
 * it, with a label string, to cardDetailScreenAct along with the shared scope, busy and error
 * state.
 */
package com.zenmevo.ent.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenmevo.ent.api.BoardFile
import kotlinx.coroutines.CoroutineScope

internal class DownloadClick(
  private val ctx: Context,
  private val file: BoardFile,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val err: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    cardDetailScreenAct(scope, busy, err, "\u4e0b\u8f7d", DownloadFileAction(ctx, file))
  }
}
