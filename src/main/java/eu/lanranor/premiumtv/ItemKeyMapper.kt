package eu.lanranor.premiumtv

/** Adaptateur (Int) -> Any : clé de l'élément à l'index donné. */
private class ItemKeyMapper(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    /**
     * An index outside items throws; callers pass only valid list positions.
     */
    override fun invoke(it: Int): Any = key(items[it])
}
