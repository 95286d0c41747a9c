/*
 * Draws one screen that switches between sign-in and registration, keeping the form fields, a busy
 * flag and an error text as remembered Compose state. Pressing the main button checks the input,
 * then launches a coroutine that calls Api.register or Api.login. If the call returns, control
 * passes to onLoggedIn. If it throws, the message is shown and the button works again. The text
 * button below the card flips the mode and clears the error, and it leaves typed values in place.
 */
package com.zenmevo.ent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zenmevo.ent.Net
import com.zenmevo.ent.api.Api
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onBack: () -> Unit, onLoggedIn: () -> Unit) {
    // Coroutines launched here belong to this composable, so a request still running is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    var mode by remember { mutableStateOf(false) } // false=登录 true=注册
    var username by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // busy blocks repeat submissions and swaps the button label for a spinner; it is reset only in
    // the failure branch.
    var busy by remember { mutableStateOf(false) }
    // An empty or blank value means no error; any other value is shown under the button.
    var err by remember { mutableStateOf("") }

    // Vertical scrolling keeps the whole form reachable when it is taller than the available
    // height.
    Box(
        Modifier.fillMaxSize().background(Color(0xFFF5F5F7)).verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(top = 40.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { Text("‹", style = MaterialTheme.typography.headlineMedium) }
                Text(if (mode) "注册账号" else "登录", style = MaterialTheme.typography.headlineMedium)
            }
            Spacer(Modifier.height(8.dp))
            // Shows whatever Net.baseUrl holds each time this text is composed.
            Text(
                "连接服务器：${Net.baseUrl}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(24.dp))

            OutlinedCard {
                Column(Modifier.fillMaxWidth().padding(20.dp)) {
                    // The nickname field appears only in registration mode; its value survives
                    // switching to login, but the login path never reads it.
                    if (mode) {
                        Text("昵称", style = MaterialTheme.typography.labelLarge)
                        OutlinedTextField(
                            value = nickname, onValueChange = { nickname = it },
                            Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(14.dp)
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    Text("用户名", style = MaterialTheme.typography.labelLarge)
                    OutlinedTextField(
                        value = username, onValueChange = { username = it },
                        Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(14.dp)
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("密码", style = MaterialTheme.typography.labelLarge)
                    OutlinedTextField(
                        value = password, onValueChange = { password = it },
                        Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                    Spacer(Modifier.height(20.dp))
                    Button(
                        onClick = {
                            if (busy) return@Button
                            val user = username.trim()
                            val pass = password
                            if (user.isBlank() || pass.isEmpty()) { err = "请填写用户名和密码"; return@Button }
                            busy = true; err = ""
                            scope.launch {
                                try {
                                    if (mode) {
                                        // A blank nickname falls back to the trimmed username. For
                                        // example, nickname "  " with username " amy " registers
                                        // with the nickname "amy".
                                        val nn = nickname.trim().ifEmpty { user }
                                        Api.register(user, pass, nn)
                                    } else {
                                        Api.login(user, pass)
                                    }
                                    // Reached only when the register or login call returns without
                                    // throwing; busy stays true on this path.
                                    onLoggedIn()
                                } catch (e: Exception) {
                                    // Any Exception's message becomes the error text, and one with
                                    // a null message shows the fixed fallback instead.
                                    err = e.message ?: "失败"
                                    busy = false
                                }
                            }
                        },
                        Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(24.dp)
                    ) {
                        // While busy, the button shows a small spinner in place of its label.
                        if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        else Text(if (mode) "注 册 并 登 录" else "登 录")
                    }
                    // The spacer and error text take up space only when there is something to
                    // show.
                    if (err.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // Switching modes clears the error but keeps the username, password and nickname
            // values.
            TextButton(onClick = { mode = !mode; err = "" }, Modifier.align(Alignment.CenterHorizontally)) {
                Text(if (mode) "已有账号？去登录" else "没有账号？去注册")
            }
        }
    }
}
