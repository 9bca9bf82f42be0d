/*
 * Runs OnlineLobby and OnlineAdvanced end to end against a GameServer that each test starts on a
 * free port. STUN servers are emptied so that nothing leaves the machine. Each simulated player is
 * an Application whose preference names are prefixed and whose external files are nested under a
 * tag, so several lobbies in one process keep separate identities. Lobby results are delivered
 * through the main looper, so tests poll with until, which idles that looper between short sleeps.
 * Start callbacks read the session file each side wrote, so the tests can compare role, peer and
 * code across both players. tearDown cancels every lobby before closing the server.
 */
package com.calrelix.hiddenleaf.data

import android.app.Application
import android.content.ContextWrapper
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.stub.GameServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnlineLobbyTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Built on first use. fp is computed once per test instance and shared by every lobby, so all
     * players match unless a test passes another fingerprint.
     */
    private val paths by lazy { GamePaths(app) }
    private val fp by lazy { Online.fingerprint(app, paths) }
    private lateinit var server: GameServer
    /**
     * Every lobby made through lobby(), kept so that tearDown can cancel them.
     */
    private val lobbies = mutableListOf<OnlineLobby>()

    @Before fun setUp() {
        // The art folder is where fetchCharacterArt later finds sai.png. A quota of 2000 keeps
        // ordinary tests clear of the quota answer that quotaAnswerMarksTheServiceExhausted
        // provokes with a quota of 2.
        server = GameServer(0, tmp.newFolder("art"), dailyQuota = 2000).start()
        Online.stunServers = emptyList()   // no STUN outside this machine
    }

    @After fun tearDown() {
        lobbies.forEach { it.cancel() }
        server.close()
    }

    /** Another player's device: its own preferences (so its own ranked identity) and files. */
    private fun device(tag: String): Application = object : Application() {
        init {
            // Only these two lookups are redirected. A preference file called name becomes
            // tag.name, and external files move into a tag subfolder. Everything else reads
            // through to the real application.
            attachBaseContext(object : ContextWrapper(app) {
                override fun getSharedPreferences(name: String, mode: Int) =
                    super.getSharedPreferences("$tag.$name", mode)
                override fun getExternalFilesDir(type: String?) = File(super.getExternalFilesDir(type), tag)
            })
        }
    }

    /**
     * Points the new lobby at the test server under the given name. That name is what the other
     * side later records as its peer.
     */
    private fun lobby(name: String) = OnlineLobby(device(name)).also { l ->
        l.update(l.prefs.state.value.copy(server = server.url, name = name))
        lobbies += l
    }

    /** Runs the main looper until cond holds. */
    private fun until(what: String, ms: Long = 20_000, cond: () -> Boolean) {
        // Throws with what once ms milliseconds have passed. Each round idles the main looper so
        // posted lobby callbacks run, then sleeps 20 ms so server and socket threads can make
        // progress.
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The lobby's session file as its start callback sees it: role, peer and code. */
    private fun started(l: OnlineLobby, into: MutableList<List<String?>>): () -> Unit = {
        val s = Online.readSession(GamePaths(l.getApplication()))
        into += listOf("role", "peer", "code").map { s[it]?.firstOrNull() }
    }

    /**
     * Null unless the lobby is in Failed. The message is a string resource id, compared against
     * R.string values.
     */
    private fun failed(l: OnlineLobby) = (l.state.value as? LobbyState.Failed)?.message

    @Test
    fun helloCountsWaitingSearchersAndQuickMatchPairsThem() {
        val a = lobby("Alpha"); val b = lobby("Beta")
        b.testServer()
        // Waits for any outcome past Idle and Running, then requires Done with a passing hello.
        // The state is printed in the assertion message.
        until("hello") { b.test.value !is ServerTest.Running && b.test.value !is ServerTest.Idle }
        assertTrue(b.test.value.toString(), (b.test.value as ServerTest.Done).hello.ok)

        val starts = mutableListOf<List<String?>>()
        a.quick(fp, start = started(a, starts))
        // Beta polls checkService until the server counts exactly one waiting searcher. Only then
        // does Beta queue, which makes Alpha the one already waiting in the room.
        until("a waiting searcher") { b.checkService(fp); Thread.sleep(100); b.waiting.value == 1 }
        b.quick(fp, start = started(b, starts))
        until("both starts") { starts.size == 2 }
        // The one who found the room starts as the guest, the one waiting in it as the host.
        assertEquals(listOf("guest", "Alpha"), starts[0].take(2))
        assertEquals(listOf("host", "Beta"), starts[1].take(2))
        // Both sides hold the same room code.
        assertEquals(starts[0][2], starts[1][2])
    }

    @Test
    fun friendRoomIsJoinedByItsCodeAndRefusesWrongCodesAndAThirdPlayer() {
        val host = lobby("Host"); val guest = lobby("Guest"); val third = lobby("Third")
        val starts = mutableListOf<List<String?>>()
        host.create(fp, started(host, starts))
        until("the room code") { host.state.value is LobbyState.Waiting }
        val code = (host.state.value as LobbyState.Waiting).code
        // Room codes are six digits.
        assertTrue(code.matches(Regex("\\d{6}")))

        // The code is typed as two groups of three separated by a space, so join must accept
        // spaced input.
        guest.join(code.chunked(3).joinToString(" "), fp, started(guest, starts))
        until("both starts") { starts.size == 2 }
        // The guest's start is recorded first here, and each side names the other player as peer.
        assertEquals(listOf(listOf("guest", "Host", code), listOf("host", "Guest", code)), starts)

        third.join(code, fp) {}
        // A third player joining a room that already holds two fails with the full error.
        until("full") { failed(third) != null }
        assertEquals(R.string.online_err_full, failed(third))
        // dismiss moves third back toward Idle. The loop below joins again only while third is
        // Idle, because a join made while it is still closing is ignored.
        third.dismiss()
        // A join while the failed one is still closing its socket is ignored: ask again until taken.
        until("no room") {
            // Always a code other than the live room's: 222222 if the room happens to be 111111,
            // otherwise 111111.
            if (third.state.value == LobbyState.Idle) third.join(if (code == "111111") "222222" else "111111", fp) {}
            failed(third) != null
        }
        assertEquals(R.string.online_err_no_room, failed(third))
    }

    @Test
    fun rankedReportResolvesAndProfilesLeaderboardAndArtReadBack() = runBlocking {
        val p1 = device("p1"); val p2 = device("p2")
        // Each device's player id, taken as the first value of its identity. The ids differ
        // because each device has its own tagged preferences.
        val id1 = OnlineAdvanced.identity(p1).first; val id2 = OnlineAdvanced.identity(p2).first
        val url = server.url

        // The first report of fight 123456_f1 is only held as waiting until the other side
        // reports.
        assertTrue(OnlineAdvanced.reportRanked(p1, url, "123456_f1", id2, "p1", "p1", "sai").optBoolean("waiting"))
        val r = reportRanked(p2, url, "123456_f1", id1, "p2", "p1", "gaara", false)
        assertTrue(r.toString(), r.optBoolean("resolved"))
        // With both reports in, the fight resolves: p1 ends at 1016 points and p2 at 984.
        assertEquals(listOf(1016, 984), listOf(r.getInt("p1_points"), r.getInt("p2_points")))

        // Records 250 xp of sai locally before syncing, more than the server holds from the
        // report.
        OnlineAdvanced.recordLocalCharFight(p1, "sai", 250)
        val me = OnlineAdvanced.syncProfile(p1, url, "Alpha", "touch", "sai", true)
        // Alpha has 1016 points, one win and rank 1 among the two synced players.
        assertEquals(listOf("Alpha", 1016, 1, 1), listOf(me.name, me.points, me.wins, me.rank))
        // The server keeps the larger mastery: its 60 xp from the report against the local 250.
        assertEquals(OnlineAdvanced.CharMastery(250, 2, 1), me.mastery["sai"])
        // Matches the level 2 in the sai mastery above.
        assertEquals(2, me.favCharLvl)
        OnlineAdvanced.syncProfile(p2, url, "Beta", "gamepad", "gaara", false)

        val board = OnlineAdvanced.fetchLeaderboard(url)
        assertEquals(listOf("Alpha" to 1016, "Beta" to 984), board.map { it.name to it.points })
        // Filtering by gamepad leaves only Beta, the one profile synced with that mode.
        assertEquals(listOf("Beta"), OnlineAdvanced.fetchLeaderboard(url, mode = "gamepad").map { it.name })

        val pub = OnlineAdvanced.fetchPublicProfile(url, id1)!!
        assertEquals(listOf("Alpha", "sai", 1), listOf(pub.name, pub.favChar, pub.wins))
        assertEquals(250, pub.mastery["sai"]?.xp)
        // A private profile hides its mastery.
        assertEquals(emptyMap<String, OnlineAdvanced.CharMastery>(), OnlineAdvanced.fetchPublicProfile(url, id2)!!.mastery)

        // Character art comes from the configured server when no fixed address is known for it.
        val art = ByteArray(4000) { (it * 7).toByte() }
        // Written into the art folder the server was given in setUp.
        File(tmp.root, "art/sai.png").writeBytes(art)
        // fetchCharacterArt takes the server from the app's OnlinePrefs rather than from an
        // argument, so the prefs are pointed at the test server first.
        OnlinePrefs(app).let { it.set(it.state.value.copy(server = url)) }
        assertTrue(OnlineAdvanced.fetchCharacterArt(app, "sai")!!.readBytes().contentEquals(art))

        // A body cut off partway leaves no portrait behind for a later call to take as cached.
        val portrait = File(paths.root, "portraits/shino.png")
        // A one-connection loopback server that answers 200 with a Content-Length of 4000 but
        // sends only the first 1000 bytes.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { cut ->
            thread(isDaemon = true) {
                cut.accept().use { s ->
                    s.getInputStream().read(ByteArray(4096))
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4000\r\n\r\n".toByteArray() + art.copyOf(1000))
                    // Keeps the connection open until the portrait file appears, so the reset
                    // arrives while the file is being written.
                    while (!portrait.exists()) Thread.sleep(10)
                    s.setSoLinger(true, 0)   // the connection drops with a reset
                }
            }
            OnlinePrefs(app).let { it.set(it.state.value.copy(server = "http://127.0.0.1:${cut.localPort}")) }
            // The cut-off download gives null.
            assertNull(OnlineAdvanced.fetchCharacterArt(app, "shino"))
        }
        // The partial file is gone after the failure.
        assertFalse(portrait.exists())
    }

    @Test
    fun customLobbyIsCreatedJoinedGivenRolesAndLeft() = runBlocking {
        val host = device("host"); val guest = device("guest")
        val url = server.url
        val made = OnlineAdvanced.createLobby(host, url, "Host", fp, 12, true, "any")
        // A request for 12 players is capped at 8, and the creator becomes the host.
        assertEquals(listOf(8, made.playerId), listOf(made.maxPlayers, made.hostId))

        // The code is given in pairs joined by dashes, another spacing that join must accept.
        val joined = OnlineAdvanced.joinLobby(guest, url, made.code.chunked(2).joinToString("-"), "Guest", fp, "any")
        assertEquals(listOf("Host", "Guest"), joined.members.map { it.name })
        val guestId = joined.playerId

        val set = OnlineAdvanced.setLobbyRole(host, url, made.code, guestId, "spectator")
        assertEquals("spectator", set.members.first { it.id == guestId }.role)
        val seen = OnlineAdvanced.pollLobby(guest, url, made.code)
        // The host keeps the queue role, and the guest now shows as spectator.
        assertEquals(listOf("queue", "spectator"), seen.members.map { it.role })

        assertTrue(OnlineAdvanced.leaveLobby(guest, url, made.code).isSuccess)
        // Once the guest has left, only the host remains.
        assertEquals(1, OnlineAdvanced.pollLobby(host, url, made.code).members.size)
        assertTrue(OnlineAdvanced.leaveLobby(host, url, made.code).isSuccess)
        // The host leaving closes the lobby.
        assertEquals("no room", runCatching { OnlineAdvanced.pollLobby(host, url, made.code) }
            .exceptionOrNull().let { (it as Online.Failure).why })
    }

    @Test
    fun lanHostAndGuestShakeHandsAndAnotherFingerprintIsRefused() {
        val host = lobby("Hana"); val guest = lobby("Gus")
        val starts = mutableListOf<List<String?>>()
        // Host and guest use the same fp. The guest finds the host's beacon through searchLan.
        host.hostLan(fp, started(host, starts))
        guest.searchLan()
        until("the beacon") { guest.lanHosts.value.isNotEmpty() }
        // Exactly one host is expected on the network at this point.
        val found = guest.lanHosts.value.single()
        assertEquals("Hana", found.beacon.name)
        guest.joinLan(found, fp, started(guest, starts))
        until("both starts") { starts.size == 2 }
        // Both sessions store the code that Lan.code gives for the beacon's room.
        val code = Lan.code(found.beacon.room)
        assertEquals(listOf(listOf("guest", "Hana", code), listOf("host", "Gus", code)), starts)

        // A second LAN pair, in which the joiner offers a fingerprint different from fp.
        val other = lobby("Olga"); val modded = lobby("Mia")
        other.hostLan(fp) {}
        modded.searchLan()
        until("Olga's beacon") { modded.lanHosts.value.any { it.beacon.name == "Olga" } }
        // Any fingerprint other than fp; the host must refuse it.
        modded.joinLan(modded.lanHosts.value.first { it.beacon.name == "Olga" }, "a20399.un5.othermod") {}
        until("the rejection") { failed(modded) != null }
        assertEquals(R.string.online_err_different, failed(modded))
    }

    @Test
    fun quotaAnswerMarksTheServiceExhausted() {
        // Replaces the setUp server with one that allows a daily quota of 2.
        server.close()
        server = GameServer(0, dailyQuota = 2).start()   // one hello: a warm-up and a timed request
        val l = lobby("Quinn")
        l.testServer()
        until("hello") { l.test.value is ServerTest.Done }
        // OnlineQuota.since is shared state, and 0 means no exhausted time has been recorded.
        assertEquals(0L, OnlineQuota.since.value)
        l.testServer()
        until("the quota answer") { l.test.value is ServerTest.Failed }
        assertEquals(ServerTest.Failed(R.string.online_err_quota), l.test.value)
        // The time recorded by the quota answer counts as active now.
        assertTrue(OnlineQuota.active(OnlineQuota.since.value, System.currentTimeMillis()))
    }

    @Test
    fun anActiveModBlocksOnlinePlay() {
        val l = lobby("Mo")
        // One entry in that device's activeMods is enough. create fails at once, without waiting
        // on the looper.
        GamePaths(l.getApplication()).activeMods.writeText("modlib/sage_mode\n")
        l.create(fp) {}
        assertEquals(LobbyState.Failed(R.string.online_mods_only), l.state.value)
    }
}
