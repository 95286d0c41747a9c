/*
 * Root Compose screen switcher. It picks the first screen from the stored server URL and token,
 * then moves between Connect, Login, environment list, board and card detail by replacing one
 * `Screen` state value. The board's environment is kept in its own state so the detail screen can
 * return to it. A file preview is drawn over the detail screen. Short messages show in a snackbar
 * that clears itself.
 */
package com.zenmevo.ent

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmevo.ent.api.Api
import com.zenmevo.ent.api.Env
import com.zenmevo.ent.ui.BoardScreen
import com.zenmevo.ent.ui.CardDetailScreen
import com.zenmevo.ent.ui.ConnectScreen
import com.zenmevo.ent.ui.EnvScreen
import com.zenmevo.ent.ui.LoginScreen
import com.zenmevo.ent.ui.PreviewScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.context = applicationContext
        Net.baseUrl = Store.serverUrl
        setContent { App() }
    }
}

@Composable
fun App() {
    // Runs once, thanks to remember. A blank server URL is checked before the token, so a saved
    // token with no server still starts on Connect.
    val screen = remember {
        mutableStateOf<Screen>(
            when {
                Store.serverUrl.isBlank() -> Screen.Connect
                Store.token.isBlank() -> Screen.Login
                else -> Screen.Envs
            }
        )
    }
    // Set on every path into Board and cleared on the way back to Envs. The Detail back action
    // rebuilds `Screen.Board` from it with `!!`.
    val env = remember { mutableStateOf<Env?>(null) }
    // File id and name of the open preview. It is drawn only while the screen is Detail.
    val preview = remember { mutableStateOf<Pair<Long, String>?>(null) }
    // Any non-blank value shows the snackbar below.
    var notice by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize()) {
        when (val s = screen.value) {
            Screen.Connect -> ConnectScreen {
                // `Net.baseUrl` is copied from the stored URL before leaving Connect.
                Net.baseUrl = Store.serverUrl
                screen.value = if (Store.token.isBlank()) Screen.Login else Screen.Envs
            }
            Screen.Login -> LoginScreen(
                onBack = { Store.serverUrl = ""; Net.baseUrl = ""; screen.value = Screen.Connect },
                onLoggedIn = { screen.value = Screen.Envs }
            )
            Screen.Envs -> EnvScreen(
                onLoggedOut = { screen.value = Screen.Login },
                onOpenEnv = { e ->
                    Store.envId = e.id
                    Store.envName = e.name
                    env.value = e
                    screen.value = Screen.Board(e)
                }
            )
            is Screen.Board -> BoardScreen(
                env = s.env,
                onBack = { env.value = null; screen.value = Screen.Envs },
                onOpen = { screen.value = Screen.Detail(it) },
                onDeepLink = { envCode, cardCode ->
                    scope.launch {
                        // Deep link path: fetch every environment and match its code. Then switch
                        // to that board, and only then look for the card by `code4`. Board is set
                        // first, so if the environment is found but the card is not, the user
                        // stays on the new board with a notice.
                        try {
                            val envs = Api.listEnvs()
                            val target = envs.firstOrNull { it.code == envCode }
                            if (target == null) {
                                notice = "未找到环境码 $envCode"
                            } else {
                                Store.envId = target.id
                                Store.envName = target.name
                                env.value = target
                                screen.value = Screen.Board(target)
                                val card = Api.listCards(null).firstOrNull { it.code4 == cardCode }
                                if (card != null) screen.value = Screen.Detail(card) else notice = "未找到卡片 #$cardCode"
                            }
                        } catch (e: Exception) {
                            // Any exception from either call ends here. Its message is shown, or a
                            // fallback text if it has none.
                            notice = e.message ?: "扫码打开失败"
                        }
                    }
                }
            )
            is Screen.Detail -> CardDetailScreen(
                initial = s.card,
                onBack = { screen.value = Screen.Board(env.value!!) },
                onPreview = { fid, name -> preview.value = fid to name }
            )
        }
        // Drawn after the `when`, so it lies over the screen inside the same Box.
        preview.value?.let { (fid, name) ->
            if (screen.value is Screen.Detail) {
                // Added after the screen's content, so while the preview is open a back press
                // closes only the preview.
                BackHandler { preview.value = null }
                PreviewScreen(fid, name) { preview.value = null }
            }
        }
        if (notice.isNotBlank()) {
            Snackbar(Modifier.align(Alignment.BottomCenter).padding(16.dp)) { Text(notice) }
            // Keyed on the text. A different message restarts the 2500 ms timer, and when the
            // timer ends the snackbar is hidden.
            LaunchedEffect(notice) { delay(2500); notice = "" }
        }
    }
}
