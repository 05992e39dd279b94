/*
 * Item-key function that ignores its argument and returns null for every item.
 */
package eu.lanranor.premiumtv

private object DefaultItemKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?) = null
}
