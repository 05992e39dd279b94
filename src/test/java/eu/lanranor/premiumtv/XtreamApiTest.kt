/*
 * Calls XtreamApi directly against the Xtream stub, whose data file defines the films, series,
 * guide and accounts. For bodies the stub never sends, it uses a one-off HttpServer built by
 * answering instead. Tests cover list parsing and ordering, season ordering, guide title decoding,
 * tolerance of wrong credentials and malformed entries, and stream URL building per kind. Both
 * servers are stopped after each test.
 */
package eu.lanranor.premiumtv

import com.sun.net.httpserver.HttpServer
import eu.lanranor.premiumtv.stubs.XtreamStub
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** XtreamApi's parsing and URLs, against the Xtream stub and, for malformed answers, a server that returns one body. */
@RunWith(RobolectricTestRunner::class)
class XtreamApiTest {
    private val xtream = XtreamStub()
    /**
     * The server is given without a scheme and with a trailing slash, while the URLs expected
     * below start with the stub's full address, so the API must normalise it.
     */
    private val api = XtreamApi(Playlist("p", "Maison", xtream.url.removePrefix("http://") + "/", "demo", "demo"))
    private var canned: HttpServer? = null

    @After fun stop() {
        xtream.close()
        canned?.stop(0)
    }

    /** An API whose server answers every request with this body. */
    private fun answering(body: String): XtreamApi {
        // Port 0 takes a free loopback port; keeping the server in canned lets stop() shut it
        // down.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { canned = it }
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // This playlist gives the address with a scheme and without a trailing slash, the other
        // accepted form.
        return XtreamApi(Playlist("c", "c", "http://127.0.0.1:${server.address.port}", "u", "p"))
    }

    @Test fun filmsAreCleanedRatedAndNewestFirst() {
        val films = api.movies()
        assertEquals(listOf("201", "202", "203"), films.map { it.id })
        // Films without a rating or year get empty strings rather than being dropped.
        assertEquals(listOf("7.4", "6.3", ""), films.map { it.rating })
        assertEquals(listOf("2021", "2019", ""), films.map { it.year })
        assertEquals(listOf("mp4", "mkv", "mp4"), films.map { it.ext })
        assertEquals("Rire & Chansons", films[1].name)
        // The data file's {base} placeholder has been replaced by the stub's address.
        assertEquals("${xtream.url}/images/voyage.png", films[0].image)
    }

    @Test fun seasonsComeInNumberOrderWithTheirEpisodes() {
        val seasons = api.seasons("301")
        assertEquals(listOf("1", "2"), seasons.map { it.number })
        assertEquals(listOf("Épisode 1 · Le Début", "Épisode 2 · La Piste"), seasons[0].episodes.map { it.name })
        // An episode without a title keeps just its number.
        assertEquals("Épisode 1", api.seasons("302").single().episodes.single().name)
    }

    @Test fun theGuideIsDecodedFromBase64OrKeptAsGiven() {
        // The stub Base64-encodes titles, so these plain titles show that the API decodes them.
        assertEquals(listOf("Le Journal", "Le Débat", "La Météo"), api.shortEpg("101").map { it.title })
        val raw = answering("""{"epg_listings":[{"title":"Le Journal","start_timestamp":"10","stop_timestamp":"20"}]}""")
        // A plain title is kept as given, and the string timestamps become the numbers 10 and 20.
        assertEquals(listOf(EpgEntry("Le Journal", 10, 20)), raw.shortEpg("1"))
    }

    @Test fun aListThatIsNotAnArrayIsEmptyAndEntriesWithoutIdAreSkipped() {
        val refused = XtreamApi(Playlist("p", "Maison", xtream.url, "demo", "wrong"))
        // With a wrong password the stub returns a user_info object instead of an array, which
        // yields an empty list, while account() throws.
        assertEquals(emptyList<Item>(), refused.liveStreams())
        assertThrows(IOException::class.java) { refused.account() }
        val odd = answering("""[{"name":"Sans id"},{"stream_id":7,"name":null},3,{"stream_id":8,"name":"B","num":"x"}]""")
        // The entry without stream_id and the bare number are skipped, and a null name becomes
        // "?". Neither kept entry has a usable num, yet they get 2 and 3.
        assertEquals(listOf(Item("7", "?", Kind.LIVE, num = 2), Item("8", "B", Kind.LIVE, num = 3)), odd.liveStreams())
    }

    @Test fun eachKindHasItsStreamUrlAndLiveFollowsTheFormat() {
        val base = "${xtream.url}/%s/demo/demo/%s"
        assertEquals(base.format("live", "101.ts"), api.url(Item("101", "a", Kind.LIVE), false))
        // The boolean changes only live streams, from .ts to .m3u8; a film Item built without ext
        // still yields .mp4 with it set.
        assertEquals(base.format("live", "101.m3u8"), api.url(Item("101", "a", Kind.LIVE), true))
        assertEquals(base.format("movie", "203.mp4"), api.url(Item("203", "a", Kind.MOVIE), true))
        assertEquals(base.format("series", "3012.mkv"), api.url(Item("3012", "a", Kind.EPISODE, ext = "mkv"), false))
        // A series has no stream of its own, so its URL is empty.
        assertTrue(api.url(Item("301", "a", Kind.SERIES), false).isEmpty())
    }
}
