/*
 * Builds the Compose interface around one view model obtained in App. App picks the setup, loading
 * or main screen from that view model's flags. While a channel is playing, it draws the player
 * over that screen. The screens receive the same instance as a parameter, read their state from it
 * and send taps back to it.
 */
package com.evsaren.bawtv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage

/**
 * Sets App as the activity content and keeps no state of its own; UI state is read through the
 * view model App obtains.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            App()
        }
    }
}

// Theme colours.
val BG = Color(0xFF0E0E0E); val PANEL = Color(0xFF161616); val CARD = Color(0xFF1C1C1C)
val RED = Color(0xFFE53935); val GOLD = Color(0xFFF2C84B); val TEXT = Color(0xFFF0F0F0); val MUTED = Color(0xFF9A9A9A)

/**
 * viewModel() returns the same instance for this activity across recompositions, so every screen
 * shares one state holder. Setup wins over loading, and the loading screen shows only while no
 * channels exist, so a reload with channels present keeps the main screen. The player comes after
 * the when inside the Box, so it covers the screen beneath.
 */
@Composable fun App() {
    val vm: BawViewModel = viewModel()
    Box(Modifier.fillMaxSize().background(BG)) {
        when {
            vm.needsSetup -> SetupScreen(vm)
            vm.loading && vm.allChannels.isEmpty() -> LoadingScreen()
            else -> MainScreen(vm)
        }
        if (vm.playing != null) PlayerScreen(vm)
    }
}

@Composable
fun BawWordmark(size: Int) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text("Baw", color = TEXT, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic, fontSize = size.sp)
    Text("TV", color = RED, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic, fontSize = size.sp)
}

@Composable fun LoadingScreen() {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Image(painterResource(R.mipmap.ic_launcher), null, Modifier.size(120.dp))
        Spacer(Modifier.height(10.dp)); BawWordmark(40); Spacer(Modifier.height(18.dp))
        Text("Loading your channels…", color = MUTED)
    }
}

/**
 * The typed URL lives in a remember state local to this screen and reaches the view model only
 * when the button is pressed.
 */
@Composable fun SetupScreen(vm: BawViewModel) {
    var url by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Image(painterResource(R.mipmap.ic_launcher), null, Modifier.size(110.dp))
        Spacer(Modifier.height(8.dp)); BawWordmark(36); Spacer(Modifier.height(24.dp))
        Text("Paste your IPTV playlist (M3U) URL — the same one your Roku app uses.", color = MUTED)
        Spacer(Modifier.height(12.dp))
        TextField(value = url, onValueChange = { url = it }, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("https://…/m3u/…", color = MUTED) }, singleLine = true, colors = darkFieldColors())
        Spacer(Modifier.height(16.dp))
        // Blank or whitespace-only input is ignored; otherwise the text is passed as typed,
        // without trimming.
        Button(onClick = { if (url.isNotBlank()) vm.saveUrlAndLoad(url) },
            colors = ButtonDefaults.buttonColors(containerColor = RED)) { Text("Watch Now", fontWeight = FontWeight.Bold) }
    }
}

@Composable fun MainScreen(vm: BawViewModel) {
    Column(Modifier.fillMaxSize()) {
        // Top bar
        Row(Modifier.fillMaxWidth().background(PANEL).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.mipmap.ic_launcher), null, Modifier.size(30.dp))
            Spacer(Modifier.width(8.dp)); BawWordmark(22); Spacer(Modifier.weight(1f))
            // The gear only calls resetUrl; which screen shows next depends on the view model's
            // flags read in App.
            Text("⚙", color = MUTED, fontSize = 20.sp, modifier = Modifier.clickable { vm.resetUrl() }.padding(6.dp))
        }
        // Each keystroke writes the query straight into the view model. ImeAction.Search only sets
        // the keyboard key; no keyboardActions are given, so pressing it runs no extra callback.
        TextField(value = vm.query, onValueChange = { vm.query = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            placeholder = { Text("Search channels…", color = MUTED) }, singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), colors = darkFieldColors())
        vm.error?.let { Text(it, color = GOLD, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) }
        // Category rail
        LazyRow(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            // "All" and "\u2605 Favorites" are fixed chips ahead of vm.categories. Selection is tracked
            // as a plain string.
            items(listOf("All", "\u2605 Favorites")) { g -> Chip(g, vm.currentGroup == g) { vm.currentGroup = g } }
            // Each category entry is destructured into a name and a count. The label shows both,
            // but selection compares and stores only the name, e.g. ("News", 12) shows "News (12)"
            // and a tap sets currentGroup to "News".
            items(vm.categories) { (g, n) -> Chip("$g ($n)", vm.currentGroup == g) { vm.currentGroup = g } }
        }
        // Channel list
        val list = vm.visibleChannels()
        LazyColumn(Modifier.fillMaxSize()) {
            items(list) { ch -> ChannelRow(ch, vm.isFav(ch.url), { vm.play(ch) }, { vm.toggleFav(ch) }) }
            if (list.isEmpty()) item { Box(Modifier.padding(24.dp)) { Text("No channels found.", color = MUTED) } }
        }
    }
}

@Composable fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        color = if (selected) CARD else PANEL,
        shape = RoundedCornerShape(20.dp),
        modifier = Modifier.padding(horizontal = 4.dp).clickable { onClick() },
    ) { Text(label, color = if (selected) TEXT else MUTED, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), maxLines = 1) }
}

/**
 * The whole row plays the channel, while the star has its own clickable, so a tap on the star
 * toggles the favourite instead of starting playback.
 */
@Composable fun ChannelRow(ch: Channel, fav: Boolean, onPlay: () -> Unit, onFav: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onPlay() }.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A missing logo is replaced by an empty box of the same 56×34 dp, keeping names aligned
        // across rows.
        if (ch.logo.isNotEmpty()) {
            AsyncImage(model = ch.logo, contentDescription = null, modifier = Modifier.size(56.dp, 34.dp), contentScale = ContentScale.Fit)
        } else Spacer(Modifier.size(56.dp, 34.dp))
        Spacer(Modifier.width(12.dp))
        Text(ch.name, color = TEXT, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Text(if (fav) "★" else "☆", color = if (fav) GOLD else MUTED, fontSize = 20.sp,
            modifier = Modifier.clickable { onFav() }.padding(8.dp))
    }
}

/**
 * Returns at once if nothing is playing, since playing is read again here rather than passed in.
 * While shown, BackHandler routes the system back action to stop instead of the default behaviour.
 */
@Composable fun PlayerScreen(vm: BawViewModel) {
    val ch = vm.playing ?: return
    BackHandler { vm.stop() }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs when the view is first created, attaching the view model's player and
        // showing the buffering indicator at all times. There is no update block, so later
        // recompositions leave the view as is.
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { player = vm.player; useController = true; setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS) } },
            modifier = Modifier.fillMaxSize(),
        )
        // Declared after the video so it is drawn on top; the translucent black backing keeps the
        // text readable over the picture.
        Row(Modifier.fillMaxWidth().background(Color(0xAA000000)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ Back", color = TEXT, fontSize = 16.sp, modifier = Modifier.clickable { vm.stop() }.padding(6.dp))
            Spacer(Modifier.width(12.dp))
            Text(ch.name, color = TEXT, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text(if (vm.isFav(ch.url)) "★" else "☆", color = if (vm.isFav(ch.url)) GOLD else TEXT, fontSize = 20.sp,
                modifier = Modifier.clickable { vm.toggleFav(ch) }.padding(6.dp))
        }
    }
}

/**
 * Shared by both text fields so they match the dark cards: TEXT for text, a CARD background in
 * both focus states, and RED for the cursor and focused underline.
 */
@Composable fun darkFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedTextColor = TEXT, unfocusedTextColor = TEXT,
    focusedContainerColor = CARD, unfocusedContainerColor = CARD,
    cursorColor = RED, focusedIndicatorColor = RED, unfocusedIndicatorColor = Color(0xFF333333),
)
