/*
 * Draws the online play screen in the menu theme and turns the player's choices into OnlineLobby
 * calls. The lobby's state flow decides what is shown. The page passed in by the caller appears
 * only while that state is Idle; every other state replaces it with progress text, a room code,
 * LAN addresses, a host list or an error. Page changes go back to the caller through onPage, and
 * start is handed to each lobby call that can set up a match. The custom lobby page keeps its own
 * remembered state and reaches its helpers from coroutines.
 */
package com.calrelix.hiddenleaf.engine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.LobbyState
import com.calrelix.hiddenleaf.data.Online
import com.calrelix.hiddenleaf.data.OnlineAdvanced
import com.calrelix.hiddenleaf.data.OnlineLobby
import kotlinx.coroutines.launch

/**
 * The online menu over the game: MAIN picks how to find an opponent, CODE makes or joins a room by
 * code, LAN hosts or searches the local network, RANKED queues for a ranked match beside the
 * leaderboard, LOBBY makes or leaves a custom lobby. While the lobby works, its state replaces the
 * page; [start] runs once a match is set up.
 */
@Composable
fun OnlineMenu(
    lobby: OnlineLobby,
    fp: String,
    page: OnlinePage,
    onPage: (OnlinePage) -> Unit,
    onBack: () -> Unit,
    start: () -> Unit,
) {
    val context = LocalContext.current
    // Collecting the lobby state recomposes the whole screen on each change, which is how a page
    // gives way to progress text.
    val state by lobby.state.collectAsState()
    // The look is computed once and kept across recompositions of this screen.
    MenuTheme(remember { MenuLook.of(context) }) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.online_play_title), Modifier.weight(1f),
                        style = MaterialTheme.typography.headlineSmall)
                    TextButton(onBack) { Text(stringResource(R.string.close)) }
                }
                // The page argument only matters while Idle; in every other state, that state's
                // branch fills the space.
                when (val s = state) {
                    LobbyState.Idle -> when (page) {
                        OnlinePage.MAIN -> MainPage(lobby, fp, onPage, start)
                        OnlinePage.CODE -> CodePage(lobby, fp, start)
                        OnlinePage.LAN -> LanPage(lobby, fp, start)
                        OnlinePage.RANKED -> RankedPage(lobby, fp, start)
                        OnlinePage.LOBBY -> LobbyPage(lobby, fp)
                    }
                    is LobbyState.Working -> Text(stringResource(s.step))
                    is LobbyState.Waiting -> {
                        Text(stringResource(R.string.online_room_code) + ": " + s.code,
                            style = MaterialTheme.typography.titleLarge)
                        Text(stringResource(R.string.online_waiting))
                    }
                    is LobbyState.Searching -> Text(stringResource(R.string.online_quick_searching))
                    is LobbyState.LanHosting -> {
                        Text(stringResource(R.string.lan_waiting))
                        // One line for each address the state lists for this phone.
                        s.ips.forEach { Text(stringResource(R.string.lan_this_phone) + ": " + it) }
                    }
                    // While the LAN search runs, the hosts found so far are listed so one can be
                    // joined.
                    LobbyState.LanSearching -> LanHosts(lobby, fp, start)
                    is LobbyState.Starting -> Text(stringResource(R.string.online_starting, s.peer))
                    is LobbyState.Failed -> {
                        // A failure shows its message resource and waits for dismiss; this state
                        // gets no cancel button.
                        Text(stringResource(s.message), color = MaterialTheme.colorScheme.error)
                        Button({ lobby.dismiss() }) { Text(stringResource(R.string.online_dismiss)) }
                    }
                }
                // Cancel appears for Working, Waiting, Searching, LanHosting and LanSearching;
                // Idle, Failed and Starting get none.
                if (state !is LobbyState.Idle && state !is LobbyState.Failed && state !is LobbyState.Starting) {
                    OutlinedButton({ lobby.cancel() }) { Text(stringResource(R.string.online_cancel)) }
                }
            }
        }
    }
}

/**
 * A full-width button with its hint underneath.
 */
@Composable
private fun Choice(title: Int, hint: Int, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth()) { Text(stringResource(title)) }
    Text(stringResource(hint), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun MainPage(lobby: OnlineLobby, fp: String, onPage: (OnlinePage) -> Unit, start: () -> Unit) {
    Text(stringResource(R.string.ingame_online_who), style = MaterialTheme.typography.titleMedium)
    // Quick match starts straight from here; the other choices only switch the page.
    Choice(R.string.online_quick, R.string.online_quick_hint) { lobby.quick(fp, start = start) }
    Choice(R.string.online_code, R.string.online_or_friend) { onPage(OnlinePage.CODE) }
    Choice(R.string.online_mode_lan, R.string.lan_hint) { onPage(OnlinePage.LAN) }
    Choice(R.string.online_ranked, R.string.online_ranked_title) { onPage(OnlinePage.RANKED) }
    Choice(R.string.online_custom_lobby_title, R.string.online_custom_lobby_hint) { onPage(OnlinePage.LOBBY) }
}

@Composable
private fun CodePage(lobby: OnlineLobby, fp: String, start: () -> Unit) {
    Choice(R.string.online_create, R.string.ingame_online_create_hint) { lobby.create(fp, start) }
    var code by remember { mutableStateOf("") }
    var bad by remember { mutableStateOf(false) }
    // Each edit keeps only digits, at most six, and clears the error flag. Typing "12a3456 7"
    // leaves "123456".
    OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6); bad = false }, Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.online_room_code)) }, singleLine = true, isError = bad,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        supportingText = { Text(stringResource(if (bad) R.string.online_err_code else R.string.ingame_online_join_hint)) })
    // Joining needs exactly six digits. A shorter code such as "123" only turns on the error text.
    Button({ if (code.length == 6) lobby.join(code, fp, start) else bad = true }, Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.ingame_online_join))
    }
}

@Composable
private fun LanPage(lobby: OnlineLobby, fp: String, start: () -> Unit) {
    Text(stringResource(R.string.ingame_online_lan_hint), style = MaterialTheme.typography.bodySmall)
    Choice(R.string.lan_create, R.string.ingame_lan_create_hint) { lobby.hostLan(fp, start) }
    // Search takes no start callback; joining, and so starting, happens from the host list shown
    // in LanSearching.
    Choice(R.string.lan_search, R.string.ingame_lan_search_hint) { lobby.searchLan() }
}

@Composable
private fun LanHosts(lobby: OnlineLobby, fp: String, start: () -> Unit) {
    val hosts by lobby.lanHosts.collectAsState()
    Text(stringResource(R.string.lan_searching))
    if (hosts.isEmpty()) Text(stringResource(R.string.lan_none_yet), style = MaterialTheme.typography.bodySmall)
    for (h in hosts) {
        // A host whose beacon fp differs from ours is listed but disabled and marked as different;
        // only matching hosts can be joined.
        OutlinedButton({ lobby.joinLan(h, fp, start) }, Modifier.fillMaxWidth(), enabled = h.beacon.fp == fp) {
            Text(h.beacon.name + if (h.beacon.fp == fp) "" else " · " + stringResource(R.string.lan_different))
        }
    }
}

@Composable
private fun RankedPage(lobby: OnlineLobby, fp: String, start: () -> Unit) {
    // The same quick call as on the main page, with ranked set.
    Choice(R.string.online_ranked, R.string.online_ranked_title) { lobby.quick(fp, ranked = true, start = start) }
    Text(stringResource(R.string.online_ranked_board_title), style = MaterialTheme.typography.titleMedium)
    // The server comes from the prefs' current value and is passed through Online.cleanServer
    // before the fetch.
    val server = Online.cleanServer(lobby.prefs.state.value.server)
    var tick by remember { mutableIntStateOf(0) }
    var board by remember { mutableStateOf<List<OnlineAdvanced.LeaderboardEntry>>(emptyList()) }
    // Runs on first show and again each time tick changes. Any failure leaves an empty board,
    // which shows the empty text.
    LaunchedEffect(tick) { board = runCatching { OnlineAdvanced.fetchLeaderboard(server) }.getOrDefault(emptyList()) }
    if (board.isEmpty()) Text(stringResource(R.string.online_ranked_empty), style = MaterialTheme.typography.bodySmall)
    // Each entry reads like "1. name · 1200 RP".
    for (e in board) Text("${e.rank}. ${e.name} · ${e.points} RP")
    // Refresh only bumps tick, which reruns the fetch above.
    TextButton({ tick++ }) { Text(stringResource(R.string.online_ranked_refresh)) }
}

@Composable
private fun LobbyPage(lobby: OnlineLobby, fp: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cfg = lobby.prefs.state.collectAsState()
    // Starts at 2 and is handed on as a State, not as a plain number.
    val maxPerPlatoon = remember { mutableStateOf(2) }
    // Null until a lobby exists; it decides between the create button and the lobby view.
    val current = remember { mutableStateOf<OnlineAdvanced.CustomLobby?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    Text(stringResource(R.string.online_custom_lobby_hint), style = MaterialTheme.typography.bodySmall)
    val cur = current.value
    if (cur == null) {
        // Clears any old error before creating. The helper runs in the composition's scope and
        // receives the state holders themselves, not their values.
        Button({ error.value = null; scope.launch { createCustomLobby(context, fp, cfg, maxPerPlatoon, current, error) } },
            Modifier.fillMaxWidth()) { Text(stringResource(R.string.online_custom_lobby_create)) }
    } else {
        Text(stringResource(R.string.online_room_code) + ": " + cur.code, style = MaterialTheme.typography.titleLarge)
        cur.members.forEach { Text("${it.name} · ${it.role}") }
        // Leaving passes the lobby captured at this composition. runCatching swallows any
        // exception, and error is not passed to the helper, so a failed leave shows no message.
        OutlinedButton({ scope.launch { runCatching { leaveCustomLobby(context, cur, cfg, current) } } }) {
            Text(stringResource(R.string.online_custom_lobby_leave))
        }
    }
    // An error, when set, shows under either view.
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
