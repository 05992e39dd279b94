/*
 * Turns an item content-type function into a lookup by list index.
 */
package eu.lanranor.premiumtv

private class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
