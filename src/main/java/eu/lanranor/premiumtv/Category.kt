package eu.lanranor.premiumtv

/** Une catégorie Xtream (direct, films ou séries). */
data class Category(val id: String, val name: String)
