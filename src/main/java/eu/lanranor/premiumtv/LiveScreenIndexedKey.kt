/*
 * Computes an index's key from both the index and its item.
 */
package eu.lanranor.premiumtv

class LiveScreenIndexedKey(
  private val key: Function2<Int, Item, Any>,
  private val items: List<Item>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(index, items[index])
}
