package eu.lanranor.premiumtv

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun OtherScreens(
    vm: MainViewModel,
    s: Settings,
    playerController: MediaController?,
    goHome: () -> Unit
) {
    // Any overlay screen not listed below renders nothing here.
    when (vm.overlayScreen) {
        Screen.ADD_SERVER -> AddServerScreen(vm)
        // Editing reuses the add form, prefilled with the profile looked up by manualServerId.
        Screen.EDIT_SERVER -> AddServerScreen(vm, editing = qs.profile(vm.manualServerId))
        Screen.PLAYER -> PlayerPlaceholder(vm, playerController, goHome)
        Screen.SETTINGS -> SettingsScreen(vm, s)
        Screen.MATCH_DETAIL -> PlaceholderScreen(
            "Match Details",
            "Open a match from the Matches page first.",
            vm,
            goHome
        )
        else -> {}
    }
}

// Scrollable gold panel of the given width, centred on the screen.
@Composable
private fun CenterCard(width: Int = 620, content: @Composable () -> Unit) {
    // The 20 dp bottom padding shrinks the centring area, so the card sits 10 dp above the true
    // screen centre.
    Box(Modifier.fillMaxSize().padding(bottom = 20.dp), contentAlignment = Alignment.Center) {
        // Padding comes after verticalScroll, so it scrolls with the content while the gold panel
        // keeps its fixed width.
        Column(
            Modifier.width(width.dp).goldPanel().verticalScroll(rememberScrollState()).padding(24.dp)
        ) {
            content()
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String, monospace: Boolean = false) {
    Row(Modifier.padding(vertical = 6.dp)) {
        // The fixed 190 dp label width keeps every value starting in the same column.
        Text(
            label,
            color = Gold.grey,
            fontSize = 14.sp,
            modifier = Modifier.width(190.dp)
        )
        Text(
            value,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default
        )
    }
}

// IPTV servers that can't be modified or removed from inside the app.
private val PROTECTED_SERVER_IDS = setOf(
    QsProfile.ID_CHAMPIONS,
    "test"
)

/**
 * With focusable false, the field gets no tvFocus or requester, so D-pad navigation skips it and f
 * goes unused.
 */
@Composable
private fun TvField(
    label: String, value: String, onValueChange: (String) -> Unit,
    isPassword: Boolean = false, maxLength: Int = 0, focusable: Boolean = true,
    focusRequester: FocusRequester? = null
) {
    // A caller-supplied requester lets the parent move focus into this field; otherwise a local
    // one is remembered so it stays the same across recompositions.
    val f = focusRequester ?: remember { FocusRequester() }
    Column(Modifier.padding(vertical = 6.dp)) {
        Text(label, color = Gold.grey, fontSize = 12.sp)
        // NativeEditText wraps Android's own EditText, so TV remotes get the full IME/composing input.
        NativeEditText(
            text = value,
            onTextChange = onValueChange,
            modifier = Modifier.fillMaxWidth().height(44.dp).goldPanel()
                .let { if (focusable) it.tvFocus().focusRequester(f).focusable() else it }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            isPassword = isPassword,
            enabled = true,
            maxLength = maxLength
        )
    }
}

// requestFocus throws while the requester isn't attached yet; that case is ignored.
private fun focusLater(f: FocusRequester) {
    try {
        f.requestFocus()
    } catch (e: IllegalStateException) {
    }
}
