/*
 * Collects a server host, typed or scanned from a QR code, then probes it over https and then
 * http, reporting the first reachable base URL. All text passes through acceptText into addr.
 * doConnect reads addr, tests each candidate with Net.testConnection inside a coroutine, saves the
 * first success through Store.serverUrl and hands it to onConnected. The remembered values
 * addr, err, scanning and loading drive recomposition. Scanning requires camera permission first,
 * and the scanner with its cancel control is composed after the form only while scanning is true.
 */
package com.zenmevo.ent.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.zenmevo.ent.Net
import com.zenmevo.ent.Store

import kotlinx.coroutines.launch

@Composable
fun ConnectScreen(onConnected: (String) -> Unit) {
    var addr by remember { mutableStateOf("") }
    // An empty value means no message, since the error text is shown only when err is non-blank.
    var err by remember { mutableStateOf("") }
    var scanning by remember { mutableStateOf(false) }
    // Blocks overlapping connection attempts and swaps the button label for a spinner until both
    // probes have finished.
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // On denial scanning stays false and err asks for camera permission instead.
    val camLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) scanning = true else err = "需要相机权限才能扫码"
    }

    fun acceptText(v: String) {
        var s = v.trim()
        // strip scheme/path; keep host[:port]
        if (s.startsWith("http://")) s = s.substringAfter("://")
        else if (s.startsWith("https://")) s = s.substringAfter("://")
        // When there is no slash, substringBefore returns the whole string unchanged.
        s = s.substringBefore("/").trim()
        addr = s
    }

    fun doConnect() {
        val a = addr.trim()
        if (a.isBlank()) { err = "请输入服务器地址"; return }
        // Checked after the blank test, so blank input still sets its message while a request is
        // running.
        if (loading) return
        loading = true
        err = ""
        // Try https first, fall back to http.
        val primary = "https://$a"
        // The scope comes from rememberCoroutineScope, so the probe is cancelled if the screen
        // leaves composition.
        scope.launch {
            val e1 = Net.testConnection(primary)
            // A null result counts as success; any other value is used as the failure text.
            if (e1 == null) {
                Store.serverUrl = primary
                onConnected(primary)
            } else {
                val alt = "http://$a"
                val e2 = Net.testConnection(alt)
                // If both probes fail, err lists each URL with its own failure text so the user
                // can compare them.
                if (e2 == null) { Store.serverUrl = alt; onConnected(alt) }
                else { err = "无法连接 $primary\n$e1\n\n备选 $alt\n$e2" }
            }
            // Runs on every path once the probes return, including after onConnected, so the
            // button is re-enabled.
            loading = false
        }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFFF5F5F7)).verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 28.dp).padding(top = 64.dp)) {
            Text("连接企业服务器", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(6.dp))
            Text("输入运行 ZenmeVo 企业版的电脑地址，或扫码自动填入",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(28.dp))

            OutlinedCard {
                Column(Modifier.fillMaxWidth().padding(20.dp)) {
                    Text("服务器地址", style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = addr, onValueChange = { acceptText(it) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("192.168.1.10\n或 192.168.1.10:8080") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        shape = RoundedCornerShape(16.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(
                        onClick = {
                            camLauncher.launch(Manifest.permission.CAMERA)
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(24.dp),
                    ) { Text("扫一扫连接") }
                    Spacer(Modifier.height(16.dp))
                    // Taps while loading are ignored inside doConnect rather than by disabling the
                    // button.
                    Button(onClick = { doConnect() },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(24.dp)) {
                        if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        else Text("连 接")
                    }
                    if (err.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(err, color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            Text("提示：电脑上企业版启动后显示的地址就是这里要填的；扫桌面上的二维码最快。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium)
        }
    }
    if (scanning) {
        QrScan({
            scanning = false
            acceptText(it)
            err = ""
            if (addr.isNotBlank()) doConnect()
        })
        // Cancel only hides the scanner; addr and err keep their current values.
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.TopCenter) {
            Text("取消",
                modifier = Modifier.background(Color(0xCC000000), RoundedCornerShape(18.dp))
                    .clickable { scanning = false }.padding(horizontal = 20.dp, vertical = 10.dp),
                color = Color.White)
        }
    }
}
