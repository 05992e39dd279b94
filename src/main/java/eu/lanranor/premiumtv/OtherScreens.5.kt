package eu.lanranor.premiumtv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PlaylistsScreen(repo: Repo, nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    val playlists = repo.playlists

    // Keyed on the list size, so focus is requested again after each add or removal, after a 120
    // ms delay.
    LaunchedEffect(playlists.size) { delay(120); focusLater(focus) }

    Column(
        Modifier.fillMaxSize().goldBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Header("Mes playlists", nav::back)
        CenterCard(760) {
            DeviceBlock(repo, "playlists", "Ajoute ou modifie tes playlists sur")
            Spacer(Modifier.height(16.dp))
            Text("Choisis la playlist à utiliser", color = Gold.main, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            LazyColumn(Modifier.height(170.dp)) {
                // Each row compares its id with the active playlist, so at most one row shows as
                // selected.
                items(playlists) { pl ->
                    PlaylistItem(
                        pl = pl,
                        active = repo.activePlaylist()?.id == pl.id,
                        count = repo.epg.countFor(pl.id),
                        onSelect = {
                            repo.setActivePlaylist(pl.id)
                            scope.launch {
                                // A failed reload is only logged and toasted, so the playlist
                                // chosen just above stays active; the catch keeps the exception
                                // from reaching the composition's scope.
                                try { repo.loadActiveChannels() } catch (e: Exception) {
                                    android.util.Log.e("PremiumTV", "Channel reload failed", e)
                                    context.toast("Playlist active, mais la liste TV n'a pas pu être rechargée. Réessaie \"Actualiser\".")
                                }
                            }
                        },
                        onDelete = {
                            repo.removePlaylist(pl)
                            context.toast("Playlist supprimée.")
                        },
                    )
                }
                // The empty-state text is an item of the list, so the 170 dp box keeps its height
                // with no playlists.
                if (playlists.isEmpty()) {
                    item { Text("Aucune playlist enregistrée.", color = Gold.muted, fontSize = 12.sp) }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The focus requester is attached only while the list is empty, when this button
                // is the one control to land on.
                GoldButton("Ajouter avec la télécommande", Icons.Outlined.Add, focusRequester = if (playlists.isEmpty()) focus else null) {
                    nav.go(Screen.AddPlaylist)
                }
                // The label follows repo.syncing; the refresh itself runs in this screen's
                // coroutine scope.
                GoldButton(if (repo.syncing) "Actualisation…" else "Actualiser", Icons.Outlined.Refresh) {
                    scope.launch { refreshPlaylists(repo, context) }
                }
            }
        }
    }
}

@Composable
private fun PlaylistItem(
    pl: RawPlaylist, active: Boolean, count: Int,
    onSelect: () -> Unit, onDelete: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp)) {
        // weight(1f) lets the selectable area take the remaining width, leaving the delete button
        // its own size on the right.
        Row(
            Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                .background(if (active) Gold.selectedBg else Color.Transparent)
                .clickable(onClick = onSelect).padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (active) Icons.Outlined.Check else Icons.Outlined.CloudDownload,
                null, tint = if (active) Gold.accent else Gold.text, modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            Column {
                Text(pl.name, color = Gold.text, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text("$count chaînes · ${pl.kind.name}", color = Gold.muted, fontSize = 10.sp, maxLines = 1)
            }
        }
        // Delete sits outside the clickable row, so pressing it never also selects the playlist.
        Button(onClick = onDelete, colors = ButtonDefaults.buttonColors(Gold.dim, Gold.text),
            contentPadding = PaddingValues(6.dp), modifier = Modifier.padding(start = 4.dp), shape = RoundedCornerShape(10.dp)) {
            Icon(Icons.Outlined.Delete, null, modifier = Modifier.size(16.dp))
        }
    }
}
