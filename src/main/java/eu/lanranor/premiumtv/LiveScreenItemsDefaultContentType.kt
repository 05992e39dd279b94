package eu.lanranor.premiumtv

// Default content type for lazy items: none.
object LiveScreenItemsDefaultContentType : Function1<Any?, Nothing?> {
  /**
   * Ignores the item, so every row shares one content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
