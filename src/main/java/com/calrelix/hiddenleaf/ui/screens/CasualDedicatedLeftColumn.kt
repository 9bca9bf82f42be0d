package com.calrelix.hiddenleaf.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.LobbyState
import com.calrelix.hiddenleaf.data.Online
import com.calrelix.hiddenleaf.data.OnlineLobby
import com.calrelix.hiddenleaf.data.OnlinePrefs
import com.calrelix.hiddenleaf.engine.TrainingQueue
import com.calrelix.hiddenleaf.ui.components.Un5WoodActionBoard
import com.calrelix.hiddenleaf.ui.theme.Konoha

/**
 * The field for a 6-digit room or lobby code. Keeps only digits and at most 6 of them, so pasting
 * "12a3456789" stores "123456".
 */
@Composable
internal fun CodeField(code: MutableState<String>) = OutlinedTextField(
    code.value,
    { v -> code.value = v.filter(Char::isDigit).take(6) },
    modifier = Modifier.fillMaxWidth(),
    label = { Text(stringResource(R.string.online_code)) },
    singleLine = true,
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
)

/**
 * Coluna esquerda da tela casual dedicada: mostra o estado do lobby
 * ou, quando livre, a fila casual, o treino e as salas por código.
 *
 * Lobby states are checked before modsOn, so an active wait, search or start still shows while
 * mods are on. Failed matches no branch here and falls through to modsOn or the free controls.
 */
@Composable
fun ColumnScope.CasualDedicatedLeftColumn(state: LobbyState, lobby: OnlineLobby, effectiveMode: String, prefs: OnlinePrefs.State, fp: () -> String, vm: AppViewModel, modsOn: Boolean, onOpenMods: () -> Unit, waiting: Int, can: Boolean, codeState: MutableState<String>) {
    // Sala gerada: mostra o código com opção de cancelar.
    when {
        state is LobbyState.Waiting -> RoomCode(state.code) { lobby.cancel() }
        // To widen the search, it cancels first, saves input "any" to prefs, then re-queues
        // with input mode "any".
        state is LobbyState.Searching ->
            QuickSearching(
                since = state.since,
                mode = effectiveMode,
                onWide = {
                    // mesmo match, agora escuta qualquer controle.
                    lobby.cancel()
                    lobby.update(prefs.copy(inputMode = "any"))
                    lobby.quick(fp(), ranked = false, inputModeOverride = "any") { vm.play() }
                },
                onCancel = { lobby.cancel() },
            )
        state is LobbyState.Working -> Busy(stringResource(state.step)) { lobby.cancel() }
        // Passes null instead of a cancel action, so nothing can be cancelled once the match
        // is starting.
        state is LobbyState.Starting -> Busy(stringResource(R.string.online_starting, state.peer), null)
        // Mods ativos: não abre fila nem convites, só leva aos mods.
        modsOn -> ModsOnly(onOpenMods)
        else -> {
            // Entrar é UM toque, com o controle que você configurou.
            val inputLabel = if (effectiveMode == "touch") "Só Tela" else if (effectiveMode == "gamepad") "Só Controle" else "Todos"
            Un5WoodActionBoard(
                title = stringResource(R.string.online_quick),
                subtitle = "Fila casual · Controle: $inputLabel" + if (waiting > 0) " · $waiting na fila" else "",
                accent = Konoha.narutoOrange,
                enabled = can,
                onClick = {
                    lobby.quick(fp(), ranked = false) { vm.play() }
                },
            )

            // The training request carries the cleaned server plus the same name, fingerprint,
            // mode, delay and relay used online.
            OutlinedButton(onClick = {
                TrainingQueue.arm(vm.paths, TrainingQueue.Request(Online.cleanServer(prefs.server), prefs.name, fp(), effectiveMode, prefs.delay, prefs.relay))
                vm.play()
            }, modifier = Modifier.fillMaxWidth(), enabled = can) {
                Text(stringResource(R.string.online_train_while_queue))
            }

            // Amistoso por convite — secundário, sob a fila.
            Text(stringResource(R.string.online_or_friend), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            FilledTonalButton(onClick = { lobby.create(fp()) { vm.play() } }, modifier = Modifier.fillMaxWidth(), enabled = can) {
                Text(stringResource(R.string.online_create))
            }
            CodeField(codeState)
            // Enabled only at exactly 6 digits. The filter above never lets the code grow
            // longer.
            Button(
                onClick = { lobby.join(codeState.value, fp()) { vm.play() } },
                modifier = Modifier.fillMaxWidth(), enabled = can && codeState.value.length == 6,
            ) { Text(stringResource(R.string.online_join)) }
            // The error shows under the free controls, so a new attempt can start without
            // dismissing it.
            if (state is LobbyState.Failed) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(state.message), modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium
                    )
                    TextButton(onClick = { lobby.dismiss() }) { Text(stringResource(R.string.online_dismiss)) }
                }
            }
        }
    }
}
