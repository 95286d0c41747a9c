/*
 * Shows the user's environments as a Compose screen and lets them create or join one through a
 * dialog. On first composition `load` fetches the list from `Api` into `envs` and `err`, and the
 * `when` below picks a spinner, an empty hint or a list of cards from those two states. The add
 * button sets `showCreate`, which brings up `CreateEnvDialog`. Whatever `Env` the dialog gets back
 * is passed straight to `onOpenEnv`, as is a tapped card's `Env`.
 */
package com.zenmevo.ent.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.zenmevo.ent.api.Api
import com.zenmevo.ent.api.Env

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnvScreen(
    onLoggedOut: () -> Unit,
    onOpenEnv: (Env) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null means no answer has arrived yet. `load` always leaves it non-null, as the fetched list
    // on success and an empty list on failure.
    val envs = remember { mutableStateOf<List<Env>?>(null) }
    // An empty string means there is no error to show.
    val err = remember { mutableStateOf("") }
    val showCreate = remember { mutableStateOf(false) }

    // The effect runs once for as long as the screen stays composed. `load` does not suspend: it
    // starts its own coroutine in `scope` and returns at once.
    LaunchedEffect(Unit) { load(scope, envs, err) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("工作空间") },
                actions = {
                    TextButton(onClick = { scope.launch { Api.logout(); onLoggedOut() } }) {
                        Text("退出")
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showCreate.value = true }) {
                Text("+")
            }
        },
    ) { pad ->
        val list = envs.value
        // The order of the cases matters: the loading and empty checks must come before the list
        // case, which tests only `list`.
        when {
            // Still loading: no list yet and no error
            list == null && err.value.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(pad),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            }

            // This case is reached when the fetch returns no environments. A failed fetch also
            // stores an empty list, but falls to the list case below, which shows the error.
            list != null && list.isEmpty() && err.value.isEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(pad),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("还没有工作空间", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(8.dp))
                    Text("点右下角 + 创建环境或输邀请码加入", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            list != null -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(pad),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (err.value.isNotBlank()) {
                        item { Text(err.value, color = MaterialTheme.colorScheme.error) }
                    }
                    // No key is given, so items are tracked by their position. Each card hands its
                    // own `Env` to `onOpenEnv`.
                    items(list) { env ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOpenEnv(env) },
                        ) {
                            Text(env.name, modifier = Modifier.padding(16.dp))
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the `Scaffold` but is driven by the same screen state. On success it
    // closes and opens the new environment directly, without reloading `envs`.
    if (showCreate.value) {
        CreateEnvDialog(
            onDismiss = { showCreate.value = false },
            onCreated = { env ->
                showCreate.value = false
                onOpenEnv(env)
            },
        )
    }
}

/**
 * Writes both states from a coroutine in the screen's scope, so the request is cancelled if the
 * screen leaves composition. On success it clears `err`. On an exception it stores the message, or
 * the fallback text when the message is null.
 */
private fun load(
    scope: CoroutineScope,
    envs: MutableState<List<Env>?>,
    err: MutableState<String>,
) {
    scope.launch {
        try {
            envs.value = Api.listEnvs()
            err.value = ""
        } catch (e: Exception) {
            err.value = e.message ?: "加载失败"
            // An empty list is needed to leave the loading case, whose condition requires `list ==
            // null`.
            envs.value = emptyList()
        }
    }
}

/**
 * Holds all of its inputs locally and reports only the resulting `Env` through `onCreated`.
 * `onDismiss` is called both by the cancel button and by an outside dismiss request.
 */
@Composable
private fun CreateEnvDialog(
    onDismiss: () -> Unit,
    onCreated: (Env) -> Unit,
) {
    // The scope is cancelled when the dialog leaves composition, so closing the dialog mid-request
    // stops that request's coroutine.
    val scope = rememberCoroutineScope()
    // false: create a new environment, true: join with an invite code
    val mode = remember { mutableStateOf(false) }
    // These three fields keep their text when the mode is toggled, because only the visible ones
    // are rendered and none are reset.
    val name = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val invite = remember { mutableStateOf("") }
    // While this is true the confirm button is disabled, so a second request cannot start while
    // one is in flight.
    val loading = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    scope.launch {
                        loading.value = true
                        // The old error is cleared first, so a message from an earlier failed
                        // attempt does not stay on screen while the new request runs.
                        err.value = ""
                        try {
                            // The mode decides which call is made. Inputs are trimmed but not
                            // otherwise checked, so an invite of " ab1 " is sent as "ab1" and an
                            // empty field is sent as an empty string.
                            val env = if (mode.value) {
                                Api.joinEnv(invite.value.trim())
                            } else {
                                Api.createEnv(name.value.trim(), code.value.trim())
                            }
                            // The caller closes the dialog from here, which takes it out of
                            // composition.
                            onCreated(env)
                        } catch (e: Exception) {
                            // Failures stay inside the dialog so the user can correct the input
                            // and retry.
                            err.value = e.message ?: "操作失败"
                        } finally {
                            // This runs on both success and failure, so the button is enabled
                            // again whenever the dialog is still shown.
                            loading.value = false
                        }
                    }
                },
                enabled = !loading.value,
            ) { Text(if (mode.value) "加入" else "创建") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text(if (mode.value) "邀请码加入" else "创建环境") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (!mode.value) {
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("环境名称") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The number keyboard is only an input hint. `onValueChange` accepts any text,
                    // and `code` stays a `String`.
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("环境编号") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                        ),
                        singleLine = true,
                    )
                } else {
                    OutlinedTextField(
                        value = invite.value,
                        onValueChange = { invite.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("邀请码") },
                        singleLine = true,
                    )
                }
                if (err.value.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        err.value,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Switching modes clears the error, because it belonged to the other action, but
                // leaves the typed text intact.
                TextButton(onClick = {
                    mode.value = !mode.value
                    err.value = ""
                }) {
                    Text(if (mode.value) "创建新环境" else "有邀请码？加入")
                }
            }
        },
    )
}
