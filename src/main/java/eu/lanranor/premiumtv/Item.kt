package eu.lanranor.premiumtv

// key stable et unique d'un item, utilisable comme key Compose.
data class Item(
    val id: String, val name: String, val kind: Kind,
    val image: String = "", val categoryId: String = "", val num: Int = 0,
    val rating: String = "", val year: String = "",
    val ext: String = "", val added: Long = 0,
) {
    /**
     * The kind prefix keeps equal ids of different kinds apart, e.g. "movie:12" and "series:12".
     */
    val key: String get() = "${kind.name.lowercase()}:$id"
}
