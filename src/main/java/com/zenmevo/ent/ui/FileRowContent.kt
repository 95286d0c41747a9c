/*
 * Lays out one row of a file card, extending ColumnScope so callers place it inside their card's
 * Column. The busy and err states are never read here; they pass, with context, file and scope, to
 * DownloadClick, which builds the download button's handler, so anything it writes to them
 * reaches the caller that owns them.
 */
package com.zenmevo.ent.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmevo.ent.api.BoardFile
import com.zenmevo.ent.util.formatSize
import kotlinx.coroutines.CoroutineScope

/** Card content for one attached file: type icon, name, size and version, and an action button. */
@Composable
internal fun ColumnScope.FileRowContent(
    file: BoardFile,
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
) {
    // With Start arrangement and a weighted middle column, the type icon stays at the left and the
    // two trailing icons are pushed to the right edge.
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (file.isImage) Icons.Rounded.Image else Icons.Rounded.InsertDriveFile,
            contentDescription = null,
            tint = Color(0xFF1565C0)
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all width left after the fixed-size icons, so a long
        // name is cut to one line rather than squeezing the buttons.
        Column(Modifier.weight(1f)) {
            Text(file.name, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            // A version of zero or below shows as V1, so ver 0 reads "V1" while ver 3 reads "V3".
            Text(
                "${formatSize(file.size)} · V${if (file.ver > 0) file.ver else 1}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        IconButton(onClick = DownloadClick(context, file, scope, busy, err)) {
            Icon(Icons.Rounded.Download, contentDescription = null)
        }
        // The chevron has no click handler, so the download button is the row's only action.
        Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
