/*
 * Text helpers for times and sizes shown on the board and card screens.
 */
package com.zenmevo.ent.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Server times are epoch seconds; shown as local "yyyy-MM-dd HH:mm". */
fun formatTime(seconds: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(seconds * 1000))

/** Bytes as B, KB or MB with one decimal, for example 2048 gives "2.0 KB". */
fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
}
