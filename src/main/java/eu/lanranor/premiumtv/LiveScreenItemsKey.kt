/*
 * Returns the key function's value for the Category at an index.
 */
package eu.lanranor.premiumtv

class LiveScreenItemsKey(
  private val key: Function1<Category, Any>,
  private val items: List<Category>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
