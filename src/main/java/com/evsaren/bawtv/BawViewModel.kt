/*
 * Loads a channel list from the playlist URL saved in shared preferences, adds channels from a
 * second fixed playlist, and exposes the result, plus the search text, selected group and
 * favorites, as Compose state. On creation it restores favorites and then calls load. load fetches
 * text on the IO dispatcher, parses it with M3u.parse, merges the lists and counts channels per
 * group. visibleChannels picks what to show from query, currentGroup and favoriteUrls. play and
 * stop drive one lazily built ExoPlayer, which onCleared releases.
 */
package com.evsaren.bawtv

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class BawViewModel(app: Application) : AndroidViewModel(app) {
    private val sp = app.getSharedPreferences("bawtv", Context.MODE_PRIVATE)
    var allChannels by mutableStateOf(emptyList<Channel>())
    var categories by mutableStateOf(emptyList<Pair<String, Int>>())
    var favoriteUrls by mutableStateOf(emptySet<String>())
    var loading by mutableStateOf(true)
    var needsSetup by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var query by mutableStateOf("")
    var currentGroup by mutableStateOf<String?>(null)
    var playing by mutableStateOf<Channel?>(null)

    // Player using a desktop Chrome user agent and a larger buffer
    val player: ExoPlayer by lazy {
        // Cross-protocol redirects let an http stream redirect to https or the reverse; the
        // timeouts are the same as those in fetchText.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)

        // Buffers up to 60 seconds of video ahead
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                15000,  // Min buffer
                60000,  // Max buffer
                5000,   // Buffer needed before playback starts
                10000   // Buffer needed to resume after a rebuffer
            )
            .setPrioritizeTimeOverSizeThresholds(true) // Prefer time thresholds over size limits
            .build()

        // Because the player is lazy, the first access to it in play, stop or onCleared creates
        // it.
        ExoPlayer.Builder(getApplication())
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setLoadControl(loadControl)
            .build()
    }

    private val FREETV_URL = "https://playlists.example/freetv.m3u"

    /**
     * Favorites are restored before load runs, so isFav answers correctly as soon as channels
     * appear.
     */
    init { // Restore saved favorites from preferences
        val savedFavs = sp.getStringSet("favorites", emptySet()) ?: emptySet()
        favoriteUrls = savedFavs.toSet()
        load()
    }

    fun load() {
        val primaryUrl = sp.getString("playlistUrl", "") ?: ""
        // A blank or missing URL makes no network request and switches the UI to setup.
        if (primaryUrl.isBlank()) { needsSetup = true; loading = false; return }
        needsSetup = false
        viewModelScope.launch {
            loading = true; error = null
            try {
                // The user's own playlist
                val primary = M3u.parse(fetchText(primaryUrl))

                // Free channels; failures here are ignored
                val freeChannels = try {
                    // If this fetch or parse fails, the app still shows the user's own playlist.
                    M3u.parse(fetchText(FREETV_URL), "Free: ")
                } catch (e: Exception) {
                    emptyList()
                }

                // Merge all channels together into the app list
                val combined = primary + freeChannels

                allChannels = combined
                // The user's channels come first in combined, so their groups lead the category
                // list.
                categories = buildCategories(combined)

                // A group is only chosen when none is set. saveUrlAndLoad clears currentGroup so
                // that a new playlist opens on its first group.
                if (currentGroup == null && categories.isNotEmpty()) {
                    currentGroup = categories.first().first
                }

                // An empty result is reported but not thrown, so allChannels and categories are
                // still replaced with empty lists.
                if (combined.isEmpty()) error = "Loaded the URL but found 0 channels — make sure it's your M3U playlist link (not the EPG)."
            } catch (e: Exception) {
                // A failed primary fetch or parse leaves allChannels and categories as they were
                // before this load.
                error = "Couldn't load: ${e.message}"
            }
            finally { loading = false }
        }
    }

    fun saveUrlAndLoad(url: String) {
        sp.edit().putString("playlistUrl", url.trim()).apply()
        // Clearing the group lets load select the first category of the new playlist.
        currentGroup = null
        load()
    }

    fun resetUrl() {
        // Storing an empty string makes the next load see a blank URL and go back to setup.
        sp.edit().putString("playlistUrl", "").apply()
        allChannels = emptyList(); categories = emptyList()
        needsSetup = true; query = ""
    }

    private fun buildCategories(all: List<Channel>): List<Pair<String, Int>> {
        val order = LinkedHashMap<String, Int>()
        // LinkedHashMap keeps first-seen order. For example, the groups News, Sports, News give
        // [(News, 2), (Sports, 1)].
        for (c in all) order[c.group] = (order[c.group] ?: 0) + 1
        return order.entries.map { it.key to it.value }
    }

    fun isFav(url: String) = favoriteUrls.contains(url)

    fun toggleFav(ch: Channel) {
        val s = favoriteUrls.toMutableSet()
        // add returns false when the URL is already present, so a second toggle removes it.
        if (!s.add(ch.url)) s.remove(ch.url)
        favoriteUrls = s
        sp.edit().putStringSet("favorites", s).apply() // Persist favorites
    }

    fun favorites(): List<Channel> = allChannels.filter { favoriteUrls.contains(it.url) }

    fun visibleChannels(): List<Channel> {
        val q = query.trim().lowercase()
        // A query of two or more characters searches every channel, whatever group is selected,
        // and stops at 500 matches. A one-character query falls through to the group view.
        if (q.length >= 2) {
            val out = mutableListOf<Channel>()
            for (c in allChannels) {
                if (c.name.lowercase().contains(q)) { out.add(c); if (out.size >= 500) break }
            }
            return out
        }
        // These two labels are checked before the group filter, so a playlist group with the same
        // name would be hidden by them.
        if (currentGroup == "\u2605 Favorites") return favorites()
        if (currentGroup == "All") return allChannels
        val g = currentGroup ?: return emptyList()
        return allChannels.filter { it.group == g }
    }

    fun play(ch: Channel) {
        playing = ch
        // Each call replaces the current item. With playWhenReady set, playback starts once 5
        // seconds are buffered.
        player.setMediaItem(MediaItem.fromUri(ch.url))
        player.prepare()
        player.playWhenReady = true
    }

    fun stop() {
        playing = null
        // Clearing the items after stopping means the next play starts from an empty playlist.
        player.stop()
        player.clearMediaItems()
    }

    override fun onCleared() {
        player.release()
        super.onCleared()
    }

    // Downloads a text file using a desktop Chrome user agent
    private suspend fun fetchText(url: String): String = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.instanceFollowRedirects = true
        // A status of 400 or above makes inputStream throw, and load's catch reports it. The whole
        // body is read into memory.
        conn.inputStream.bufferedReader().use { it.readText() }
    }
}
