package eu.lanranor.premiumtv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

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
