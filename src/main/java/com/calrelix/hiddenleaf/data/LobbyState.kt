/*
 * A closed set of lobby states, two without data and six carrying values; being sealed, an
 * exhaustive `when` over LobbyState must cover all eight cases.
 */
package com.calrelix.hiddenleaf.data

sealed interface LobbyState {
    data object Idle : LobbyState
    data class Working(val step: Int) : LobbyState
    data class Waiting(val code: String) : LobbyState
    data class Starting(val peer: String, val code: String) : LobbyState
    data class LanHosting(val ips: List<String>) : LobbyState
    data object LanSearching : LobbyState
    data class Searching(val since: Long) : LobbyState
    data class Failed(val message: Int) : LobbyState
}
