package eu.lanranor.premiumtv

/** Type de contenu par défaut d'un élément de liste : toujours null. */
internal object ItemNullDefault : (Any) -> Nothing? {
    /**
     * Accepts any item and always returns null, so all items share one content type.
     */
    override fun invoke(it: Any): Nothing? = null
}
