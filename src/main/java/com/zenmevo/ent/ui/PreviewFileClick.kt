/*
 * Zero-argument click handler that forwards the bound file's id and name to onPreview.
 */
package com.zenmevo.ent.ui

import com.zenmevo.ent.api.BoardFile

internal class PreviewFileClick(private val onPreview: (Long, String) -> Unit, private val file: BoardFile) : () -> Unit {
  override fun invoke() {
    onPreview(file.id, file.name)
  }
}
