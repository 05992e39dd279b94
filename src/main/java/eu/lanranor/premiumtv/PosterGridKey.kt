/*
 * Turns a key lambda that takes an index and an item into an index-only key function.
 */
package eu.lanranor.premiumtv

class PosterGridKey(
    private val key: (index: Int, item: Item) -> Any,
    private val items: List<Item>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any =
        key(index, items[index])
}
