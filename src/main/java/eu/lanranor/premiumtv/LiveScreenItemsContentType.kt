/*
 * Returns contentType applied to the Category found at the given index.
 */
package eu.lanranor.premiumtv

class LiveScreenItemsContentType(
  private val contentType: Function1<Category, Any?>,
  private val items: List<Category>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
