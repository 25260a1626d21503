/*
 * Runs MainActivity end to end through the Compose test rule, against a local HttpServer that
 * serves playlists from the mutable pages map and records every requested path in hits. Each test
 * seeds shared preferences through start, launches the activity, captures its BawViewModel, then
 * acts on visible texts and checks the screen, the view model and the saved preferences. The gate
 * latch lets a test hold server replies so the loading state can be seen. Every test must call
 * start, because stop closes the scenario and the server after each one.
 */
package com.evsaren.bawtv

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToLog
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Each job of the app, run as a user runs it: MainActivity, with playlists served from 127.0.0.1. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * An empty rule is used because ActivityScenario launches the activity in start, and the rule
     * only finds the composition after that.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The tests seed playlistUrl and favorites here before launch, and read back what the app
     * saved.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("bawtv", 0)
    private val pages = mutableMapOf("/a.m3u" to m3u("News/Alpha", "News/Beta", "Sport/Royal"))
    private val hits = mutableListOf<String>()
    /**
     * With a count of zero, await returns at once. A test swaps in a count of one to hold requests
     * until it calls countDown.
     */
    private var gate = CountDownLatch(0)
    /**
     * Both the HTTP server and the TLS server in freeListFollowsUsersList share this handler.
     */
    private val handler = HttpHandler { ex ->
        gate.await(10, TimeUnit.SECONDS)
        // The path is recorded only after the gate opens, so a held request is not yet in hits.
        hits += ex.requestURI.path
        val body = pages[ex.requestURI.path]?.toByteArray()
        // An unknown path gets a 404, and -1 tells the server there is no body. Otherwise the body
        // size becomes the response length.
        ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { ex.responseBody.write(it) }
        ex.close()
    }
    /**
     * Port 0 lets the system pick a free port, and url reads the real port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/", handler); start() }
    private lateinit var vm: BawViewModel
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    // Lifecycle's factory keeps the first test's Application in a static field; each test has its own.
    @Before fun resetFactory() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .run { isAccessible = true; set(null, null) }

    /**
     * The scenario is lateinit, so a test that never called start fails here.
     */
    @After fun stop() { scenario.close(); server.stop(0) }

    private fun start(url: String? = null, vararg favs: String) {
        // Preferences are written only when a url is given, and the favorites set is replaced
        // along with it. commit writes synchronously, so the activity sees the values when it
        // launches.
        url?.let { prefs.edit().putString("playlistUrl", it).putStringSet("favorites", favs.toSet()).commit() }
        // vm is the same instance the activity's UI uses, so its fields reflect what is on screen.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { vm = ViewModelProvider(it)[BawViewModel::class.java] }
    }

    /**
     * Polls for up to ten seconds until some node shows exactly this text.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Checks right away without waiting, so each use follows a waitFor that has already settled
     * the screen.
     */
    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()

    @Test fun startShowsSetup() {
        start()
        rule.onRoot().printToLog("BawTV")
        rule.onNode(hasSetTextAction()).assertExists()
        // With the field blank, Watch Now keeps the setup screen, shows the hint and saves
        // nothing.
        click("Watch Now")
        rule.onNodeWithText("Paste your IPTV playlist", substring = true).assertExists()
        assertNull(prefs.getString("playlistUrl", null))
    }

    @Test fun setupSavesTrimmedUrlShowsLoadingThenFirstGroup() {
        start()
        // Holding the server keeps the loading text on screen long enough to assert it.
        gate = CountDownLatch(1)
        rule.onNode(hasSetTextAction()).performTextInput("  ${url("/a.m3u")}  ")
        click("Watch Now")
        rule.onNodeWithText("Loading your channels…").assertExists()
        gate.countDown()
        waitFor("Alpha")
        assertEquals(url("/a.m3u"), prefs.getString("playlistUrl", null))
        rule.onNodeWithText("Beta").assertExists()
        // Only the first group, News, is shown at first, so the Sport channel Royal is absent.
        gone("Royal")
    }

    @Test fun railSelectsGroupAllAndFavorites() {
        start(url("/a.m3u"))
        waitFor("Alpha")
        // Rail labels give the group name with its channel count in brackets.
        click("Sport (1)")
        waitFor("Royal"); gone("Alpha")
        click("All")
        waitFor("Alpha"); rule.onNodeWithText("Royal").assertExists()
        // Stars follow list order Alpha, Beta. Starring does not open the player, which the next
        // line checks.
        rule.onAllNodesWithText("☆")[1].performClick() // Beta's star
        gone("‹ Back")
        click("★ Favorites")
        waitFor("Beta"); gone("Alpha"); gone("Royal")
        // Favorites are stored by stream URL, not by channel name.
        assertEquals(setOf("http://127.0.0.1:1/Beta.ts"), prefs.getStringSet("favorites", null))
    }

    @Test fun searchFindsTwoOrMoreCharactersInEveryGroup() {
        start(url("/a.m3u"))
        waitFor("Alpha")
        // One character does not search yet, so the list stays on News: Beta is shown and Royal is
        // not.
        rule.onNode(hasSetTextAction()).performTextInput("a")
        waitFor("Beta"); gone("Royal")
        // The query is now "aL", which matches Alpha and Royal across groups regardless of case.
        // Appending "zz" below then matches nothing.
        rule.onNode(hasSetTextAction()).performTextInput("L")
        waitFor("Royal"); rule.onNodeWithText("Alpha").assertExists(); gone("Beta")
        rule.onNode(hasSetTextAction()).performTextInput("zz")
        waitFor("No channels found.")
    }

    @Test fun playShowsPlayerAndBackStops() {
        start(url("/a.m3u"))
        waitFor("Alpha")
        click("Alpha")
        waitFor("‹ Back")
        // Checks that the PlayerView in the window is bound to the view model's player.
        scenario.onActivity { assertEquals(vm.player, it.window.decorView.find()!!.player) }
        assertEquals("Alpha", vm.playing?.name)
        assertEquals("http://127.0.0.1:1/Alpha.ts", vm.player.currentMediaItem?.localConfiguration?.uri.toString())
        // The player bar's star comes after the list's stars, so onLast picks it.
        rule.onAllNodesWithText("☆").onLast().performClick() // the player bar's star
        rule.waitForIdle()
        // A fresh BawViewModel reads favorites from preferences, so this checks that the star was
        // saved, not only held in memory.
        assertTrue(BawViewModel(ApplicationProvider.getApplicationContext()).isFav("http://127.0.0.1:1/Alpha.ts"))
        click("‹ Back")
        waitFor("Beta"); gone("‹ Back")
        // Back empties the player's media items as well as hiding the bar.
        assertEquals(0, vm.player.mediaItemCount)
        click("Beta")
        waitFor("‹ Back")
        // The system back gesture must stop playback just as the button does.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle(); gone("‹ Back"); assertNull(vm.playing)
    }

    /**
     * Depth-first search of the view tree that returns the first PlayerView it finds.
     */
    private fun View.find(): PlayerView? = this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find() }

    @Test fun logoIsFetched() {
        // The logo URL points at the test server, so a request for /logo.png in hits shows the app
        // fetched it.
        pages["/a.m3u"] = "#EXTINF:-1 tvg-logo=\"${url("/logo.png")}\",Alpha\nhttp://127.0.0.1:1/a.ts\n"
        start(url("/a.m3u"))
        waitFor("Alpha")
        rule.waitUntil(10_000) { "/logo.png" in hits }
    }

    @Test fun gearChangesPlaylist() {
        pages["/b.m3u"] = m3u("Kids/Zed", "Film/Yak")
        start(url("/a.m3u"))
        waitFor("Alpha")
        click("⚙")
        rule.onNodeWithText("Watch Now").assertExists()
        assertEquals("", prefs.getString("playlistUrl", null))
        rule.onNode(hasSetTextAction()).performTextInput(url("/b.m3u"))
        click("Watch Now")
        waitFor("Zed"); gone("Yak"); gone("Alpha")
    }

    @Test fun errorsShowAboveTheList() {
        start(url("/a.m3u"))
        waitFor("Alpha")
        // With pages empty, the reload gets a 404. The old channels stay listed and the error
        // names the URL.
        pages.clear()
        vm.load()
        waitFor("Couldn't load: ${url("/a.m3u")}")
        rule.onNodeWithText("Alpha").assertExists()
        // A valid header with no entries yields the zero-channel message instead of the load
        // error.
        pages["/e.m3u"] = "#EXTM3U\n"
        click("⚙")
        rule.onNode(hasSetTextAction()).performTextInput(url("/e.m3u"))
        click("Watch Now")
        waitFor("Loaded the URL but found 0 channels — make sure it's your M3U playlist link (not the EPG).")
    }

    // FREETV_URL's host is 127.0.0.1 in the test hosts file, and the test trust store holds this server's key.
    @Test fun freeListFollowsUsersList() {
        pages["/freetv.m3u"] = m3u("Movies/Film")
        val pass = "changeit".toCharArray()
        val keys = KeyManagerFactory.getInstance("SunX509").apply {
            init(KeyStore.getInstance("PKCS12").apply { load(FileInputStream("src/test/resources/freetv.p12"), pass) }, pass)
        }
        // Binds the fixed port 443 so that an https URL with no port reaches it. The shared
        // handler serves /freetv.m3u from pages.
        val tls = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            createContext("/", handler); start()
        }
        try {
            start(url("/a.m3u"))
            waitFor("Free: Movies (1)")
            // Free groups are prefixed with "Free: " and listed after the user's own groups.
            assertEquals(listOf("News" to 2, "Sport" to 1, "Free: Movies" to 1), vm.categories)
        } finally { tls.stop(0) }
    }

    @Test fun restartLoadsSavedUrlAndFavorites() {
        // The second argument seeds Beta's stream URL as a saved favorite.
        start(url("/a.m3u"), "http://127.0.0.1:1/Beta.ts")
        waitFor("Alpha")
        assertEquals(listOf("News" to 2, "Sport" to 1), vm.categories) // no free list, no error
        assertNull(vm.error)
        assertEquals(1, rule.onAllNodesWithText("★").fetchSemanticsNodes().size) // Beta's star, restored
    }

    @Test fun searchStopsAt500AndSecondStarRemoves() {
        start()
        // All 600 names, Ch0 to Ch599, match "ch", yet only 500 are returned.
        vm.allChannels = List(600) { Channel("Ch$it", "u$it", "", "", "G") }
        vm.query = "ch"
        assertEquals(500, vm.visibleChannels().size)
        // Two toggles add and then remove the channel, leaving an empty saved set rather than
        // none.
        repeat(2) { vm.toggleFav(vm.allChannels[0]) }
        assertTrue(prefs.getStringSet("favorites", null)!!.isEmpty())
        assertTrue(vm.favorites().isEmpty())
    }

    companion object {
        fun m3u(vararg channels: String) = "#EXTM3U\n" + channels.joinToString("") {
            val (group, name) = it.split('/')
            "#EXTINF:-1 group-title=\"$group\",$name\nhttp://127.0.0.1:1/$name.ts\n"
        }
    }
}
