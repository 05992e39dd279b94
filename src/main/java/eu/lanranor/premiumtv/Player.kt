/*
 * Embeds a media3 PlayerView in Compose and binds it to the shared ExoPlayer from PlayerHolder.
 * The view only renders video: it has no built-in controls, never takes focus, and drops its
 * player reference when released.
 */
package eu.lanranor.premiumtv

import android.graphics.Color as AndroidColor
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

@Composable
fun VideoSurface(holder: PlayerHolder, modifier: Modifier = Modifier) {
    AndroidView(
        modifier = modifier,
        factory = {
            PlayerView(it).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                useController = false // pas de contrôles intégrés du PlayerView
                isFocusable = false
                // Le PlayerView et ses enfants ne prennent jamais le focus.
                isFocusableInTouchMode = false
                // Blocks focus for child views too, so key navigation cannot land inside the
                // embedded view tree.
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                setShutterBackgroundColor(AndroidColor.BLACK)
                // Reading exo creates the ExoPlayer on first access. onRelease nulls the view's
                // reference, while the holder keeps the instance.
                player = holder.exo
            }
        },
        onRelease = { it.player = null },
    )
}
