/*
 * Draws the new-version button's content: a small spinner while addingVer is true, and the confirm
 * label otherwise.
 */
package com.zenmevo.ent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VersionButtonContent(
    private val addingVer: MutableState<Boolean>
) {
        @Composable
        operator fun invoke(button: RowScope) {
            // Reading addingVer.value here makes this content recompose whenever
            // ConfirmVersionClick flips the flag.
            if (addingVer.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        else Text("确认创建新版本")
        }
    }
