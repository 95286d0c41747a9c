/*
 * Draws an image fetched from a server path through Net (so the token goes along); a spinner
 * while it loads and a short text when it fails.
 */
package com.zenmevo.ent.util

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.zenmevo.ent.Net

@Composable
fun NetImage(url: String, modifier: Modifier = Modifier) {
    var img by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(url) { mutableStateOf(false) }
    LaunchedEffect(url) {
        try {
            val bytes = Net.getBytes(url)
            img = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!.asImageBitmap()
        } catch (_: Exception) { failed = true }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        val b = img
        when {
            b != null -> Image(b, contentDescription = "图片", contentScale = ContentScale.Fit)
            failed -> Text("图片加载失败")
            else -> CircularProgressIndicator()
        }
    }
}
