package eu.lanranor.premiumtv

/** Compte IPTV (user_info de player_api.php) ; expires en secondes epoch, null = illimité. */
data class AccountInfo(
    val status: String,
    val expires: Long?,
    val maxConnections: String,
    val activeConnections: String,
)
