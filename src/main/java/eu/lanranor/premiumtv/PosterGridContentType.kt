package eu.lanranor.premiumtv

class PosterGridContentType(
    private val items: List<Item>,
) : Function1<Int, Any?> {
    // Items have no content type; the lookup only checks the index.
    override operator fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index is outside items.
        items[index]
        return null
    }
}
