package eu.lanranor.premiumtv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : ComponentActivity() {
    private lateinit var player: PlayerHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag stays on the window for the whole life of the activity, not only during
        // playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val store = Store(applicationContext)
        // An unknown or stale stored theme id falls back to the first theme.
        Gold.theme = THEMES.firstOrNull { it.id == store.themeId } ?: THEMES[0]
        ScreenMargin.percent = store.screenMargin

        val deviceId = DeviceId.of(applicationContext)
        val cloud = Cloud(deviceId)
        val repo = Repo(store, cloud)
        player = PlayerHolder(applicationContext)
        val updater = Updater(applicationContext)

        setContent {
            App(repo, player, updater, { finish() })
        }
    }

    /**
     * Pause only. The ExoPlayer instance is kept so playback can resume.
     */
    override fun onStop() {
        super.onStop()
        player.pause()
    }

    /**
     * The only place the player is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        player.release()
    }
}

@Composable
fun App(repo: Repo, player: PlayerHolder, updater: Updater, finish: () -> Unit) {
    // The stack starts with Splash because stack.last() throws on an empty list.
    val stack = remember { mutableStateListOf<Screen>(Screen.Splash) }
    val nav = remember { Nav(stack, finish) }
    val screen = stack.last()
    val canBack = stack.size > 1

    // Tasto Indietro (telecomando/back Android): torna alla schermata precedente.
    // Se siamo alla home (nessun indietro possibile) il sistema chiude l'app.
    BackHandler(enabled = canBack) { nav.back() }

    // Startup: garantisce un tempo minimo dello splash + sync, poi decide la 1a schermata
    LaunchedEffect(Unit) {
        val started = System.currentTimeMillis()
        // Timeout di 8s: se la rete blocca la sync, NON restiamo
        // incollati sulla schermata di avvio — la completiamo e andiamo avanti.
        withTimeoutOrNull(8000) { repo.sync() }
        val elapsed = System.currentTimeMillis() - started
        // Pads the splash to at least 1200 ms. For example, a 300 ms sync waits another 900 ms,
        // while a sync that hits the 8 s timeout adds no wait.
        if (elapsed < 1200) delay(1200 - elapsed)
        // A missing license or any status other than "active" leads to Start.
        nav.replace(if (repo.license?.status == "active") Screen.Home else Screen.Start)
    }
    // Aggiornamento automatico in background (ogni 30 min) — salta se stiamo guardando
    LaunchedEffect(Unit) {
        while (true) {
            delay(30 * 60_000L)
            // Reads the stack when the timer fires, not the captured screen value. This effect is
            // keyed on Unit, so that value would still be the one from first composition.
            val s = stack.last()
            val watching = s is Screen.PlayLive || s is Screen.PlayVod
            if (!watching) repo.sync()
        }
    }
    // Il player si ferma fuori da Live, PlayLive e PlayVod:
    // lo stream live continua finché sei in diretta (channel-zapping).
    LaunchedEffect(screen) {
        // Keyed on screen, so this runs after every navigation. Moving between Live and PlayLive
        // leaves the stream playing.
        if (screen !is Screen.Live && screen !is Screen.PlayLive && screen !is Screen.PlayVod) player.stop()
    }

    MaterialTheme(colorScheme = darkColorScheme(primary = Gold.main, onPrimary = Color.Black, background = Gold.bg, surface = Gold.bg)) {
        BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
            // Safe area personalizzabile. Applicata UNA volta,
            // qui, a ogni schermata: cambia solo la percentuale dei margini.
            val m = ScreenMargin.percent / 100f
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = maxWidth * m, vertical = maxHeight * m),
                contentAlignment = Alignment.TopStart // contenuto in ALTO: niente buchi
            ) {
                // Ogni schermata ha il proprio stato di composizione
                key(screen) {
                    when (val s = screen) {
                        is Screen.Splash -> SplashScreen()
                        is Screen.Start -> StartScreen(repo, updater, nav)
                        is Screen.Home -> HomeScreen(repo, updater, nav)
                        is Screen.Live -> LiveScreen(repo, player, nav, s.state)
                        is Screen.Vod -> VodScreen(repo, nav, s.kind, s.state)
                        is Screen.SeriesDetail -> SeriesScreen(repo, nav, s.series, s.state)
                        is Screen.PlayLive -> LivePlayerScreen(repo, player, nav, s.channels, s.index)
                        is Screen.PlayVod -> VodPlayerScreen(repo, player, nav, s.item, s.title)
                        is Screen.Account -> AccountScreen(repo, nav)
                        is Screen.Playlists -> PlaylistsScreen(repo, nav)
                        is Screen.AddPlaylist -> AddPlaylistScreen(repo, nav)
                        is Screen.Settings -> SettingsScreen(repo, updater, nav)
                        is Screen.Activation -> ActivationScreen(repo, nav)
                    }
                }
            }
        }
    }
}
