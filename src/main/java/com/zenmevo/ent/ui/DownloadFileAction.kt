/*
 * Suspend action that downloads one board file by id and name, then shows a short toast with its
 * name; the toast is skipped if the download throws.
 */
package com.zenmevo.ent.ui

import android.content.Context
import android.widget.Toast
import com.zenmevo.ent.api.BoardFile
import com.zenmevo.ent.util.Download

internal class DownloadFileAction(private val ctx: Context, private val file: BoardFile) : suspend () -> Unit {
  override suspend fun invoke() {
    Download.downloadFile(ctx, file.id, file.name)
    Toast.makeText(ctx, "\u5df2\u4e0b\u8f7d ${file.name}", Toast.LENGTH_SHORT).show()
  }
}
