/*
 * Turns a URI-list picker launcher into a plain callback that launches it for every MIME type.
 */
package com.zenmevo.ent.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickFileAction(
    private val picker: ManagedActivityResultLauncher<String, List<Uri>>
) : () -> Unit {
    override fun invoke() { picker.launch("*/*") }
}
