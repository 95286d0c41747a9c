/*
 * QR scanner: takes a picture through the system camera and decodes the QR code in it with ZXing
 * core; the decoded text goes to onResult. A picture with no code shows a message and a retry.
 */
package com.zenmevo.ent.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

@Composable
fun QrScan(onResult: (String) -> Unit) {
    var msg by remember { mutableStateOf("") }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        val text = bmp?.let { decodeQr(it) }
        if (text.isNullOrBlank()) msg = "未识别到二维码" else onResult(text)
    }
    LaunchedEffect(Unit) { camera.launch(null) }
    Column(
        Modifier.fillMaxSize().background(Color(0xEE000000)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(msg.ifBlank { "对准二维码拍照" }, color = Color.White)
        Spacer(Modifier.height(12.dp))
        Button(onClick = { msg = ""; camera.launch(null) }) { Text("重新拍照") }
    }
}

/** The QR code's text in the bitmap, or null when there is none. */
internal fun decodeQr(bmp: Bitmap): String? {
    val px = IntArray(bmp.width * bmp.height)
    bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    } catch (_: Exception) { null }
}
