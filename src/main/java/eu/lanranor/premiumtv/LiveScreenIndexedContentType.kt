/*
 * Reads items[index], so a bad index throws, then returns null.
 */
package eu.lanranor.premiumtv

class LiveScreenIndexedContentType(
  private val items: List<Item>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
