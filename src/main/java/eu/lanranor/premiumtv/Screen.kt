package eu.lanranor.premiumtv

/** Écran courant de la navigation, avec son état. */
sealed class Screen {
    object Splash : Screen()
    object Home : Screen()
    object Start : Screen()
    object Activation : Screen()
    object Playlists : Screen()
    object Settings : Screen()
    object Account : Screen()
    object AddPlaylist : Screen()
    /**
     * Each instance gets its own default state, so a new Live screen starts empty unless a state
     * is passed in.
     */
    class Live(val state: LiveState = LiveState()) : Screen()
    class PlayLive(val channels: List<Item>, val index: Int) : Screen()
    /**
     * The default state is built from the same kind as the screen.
     */
    class Vod(val kind: Kind, val state: VodState = VodState(kind)) : Screen()
    // État de navigation (saisons chargées, onglet, dernier épisode) retenu avec l'écran.
    class SeriesDetail(val series: Item, val state: SeriesState = SeriesState()) : Screen()
    class PlayVod(val item: Item, val title: String) : Screen()
}
