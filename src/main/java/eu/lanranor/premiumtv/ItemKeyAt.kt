/*
 * Index lookup that applies the key function to the item at items[index].
 */
package eu.lanranor.premiumtv

private class ItemKeyAt(val key:(Any?) -> Any,val items:List<Any?>) : (Int) -> Any {
  override fun invoke(index: Int) = key.invoke(items[index])
}
