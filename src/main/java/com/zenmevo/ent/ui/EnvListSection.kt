/*
 * Appends environment items to a lazy list: one clickable outlined card per Env, then one trailing
 * item for an error message. Each card shows the env id in monospace and one key/value line per
 * config form entry. Tapping a card passes that Env to onOpenEnv.
 */
package com.zenmevo.ent.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.zenmevo.ent.api.Env

/**
 * 环境列表
 */
fun LazyListScope.envListSection(
    list: List<Env>,
    onOpenEnv: (Env) -> Unit,
    err: MutableState<String?>,
) {
    // Items are keyed by the env id, so ids must be unique within list, since lazy lists reject
    // duplicate keys.
    items(list, key = { it.id }) { env ->
        OutlinedCard(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenEnv(env) },
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    env.id,
                    style = MaterialTheme.typography.labelLarge,
                    fontFamily = FontFamily.Monospace,
                )
                // Keys are indented by two spaces. Only the brain_image_max_dim key is shown in
                // monospace. Values go through formatEnvConfigValue.
                env.config.toFormEntries().forEach { (k, v) ->
                    KeyValueLine(
                        k = "  $k",
                        v = formatEnvConfigValue(v),
                        monospaceKey = k == "brain_image_max_dim",
                    )
                }
            }
        }
    }

    // This item is added even when no error is set, and then it draws nothing. With an empty list,
    // it is the only item.
    item {
        // The state is read while composing, so setting or clearing err recomposes this
        // message.
        err.value?.let { m ->
            Text(m, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The environment's settings as shown on its card: what Env holds besides its id and name. */
private val Env.config: Map<String, Any?> get() = mapOf("code" to code, "invite_code" to inviteCode, "owner" to owner)

private fun Map<String, Any?>.toFormEntries(): List<Pair<String, Any?>> = toList()

private fun formatEnvConfigValue(v: Any?): String = v?.toString().orEmpty()

@Composable
private fun KeyValueLine(k: String, v: String, monospaceKey: Boolean) {
    Row {
        Text(k, style = MaterialTheme.typography.bodySmall, fontFamily = if (monospaceKey) FontFamily.Monospace else null)
        Text(" = $v", style = MaterialTheme.typography.bodySmall)
    }
}
