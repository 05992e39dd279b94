package eu.lanranor.premiumtv

/** Navigation par pile, avec retour géré explicitement. */
class Nav(private val stack: MutableList<Screen>, private val finish: () -> Unit) {
    /**
     * The stack must never be empty: last() throws on an empty list.
     */
    val current get() = stack.last()
    val depth get() = stack.size

    fun go(s: Screen) {
        stack.add(s)
    }

    /** Remplace l'écran courant. */
    fun replace(s: Screen) {
        stack[stack.lastIndex] = s
    }

    /** Retour ; quitte l'appli si on est à la racine. */
    fun back() {
        // The root screen is never popped. Going back from it ends the activity.
        if (stack.size > 1) stack.removeAt(stack.lastIndex) else finish()
    }

    fun home() {
        // Keeps the root screen.
        while (stack.size > 1) stack.removeAt(stack.lastIndex)
    }
}
