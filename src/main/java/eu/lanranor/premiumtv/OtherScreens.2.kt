package eu.lanranor.premiumtv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the portal QR code beside the device's MAC address and key.
 */
@Composable
private fun DeviceBlock(repo: Repo, portalPath: String, title: String) {
    // QR code pointing to the portal page, rebuilt only when the path changes
    val qr = remember(portalPath) { qrCode(repo.cloud.portalLink(portalPath)) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The white, padded backing leaves a light margin around the code whatever the surrounding
        // background, which helps scanners find its edges.
        Box(
            Modifier.size(130.dp).clip(RoundedCornerShape(8.dp)).background(Color.White)
                .padding(6.dp)
        ) {
            Image(qr, "QR code", Modifier.fillMaxSize())
        }
        Spacer(Modifier.width(20.dp))
        Column {
            Text(title, color = Gold.grey, fontSize = 13.sp)
            // The scheme is stripped so only the bare address is shown, which is shorter to read
            // and type on another device.
            Text("https://portal.example".removePrefix("https://"), color = Gold.main, fontSize = 20.sp,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            InfoLine("Adresse MAC", repo.cloud.device.mac, true)
            InfoLine("Clé de l'appareil", repo.cloud.device.key, true)
        }
    }
}
