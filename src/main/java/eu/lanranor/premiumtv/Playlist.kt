package eu.lanranor.premiumtv

/**
 * Une playlist : son nom, le serveur et les identifiants de connexion.
 */
data class Playlist(
    val id: String,
    val name: String,
    val server: String,
    val user: String,
    val pass: String,
)
