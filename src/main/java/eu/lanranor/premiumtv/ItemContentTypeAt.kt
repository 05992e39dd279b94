/*
 * Index lookup that applies contentType to the item at items[index].
 */
package eu.lanranor.premiumtv

private class ItemContentTypeAt(val contentType:(Any?) -> Any?,val items:List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType.invoke(items[index])
}
