/*
 * Checks the XMLTV loader: channel ids mapped to names, and selection of the programmes currently
 * running. Also checks the now-playing page parser, including the defaults it keeps when parts or
 * the page are missing, and the bar that the activity refreshes from that page.
 */
package com.elriren.apptv

import org.junit.Assert.assertEquals
import org.junit.Test

class EpgAndNowPlayingTest : AppTest() {
    @Test
    fun xmltvGetsMappedNamesAndOnlyRunningProgrammesAreCurrent() {
        // Two programmes span the current minute and one ended half an hour ago.
        epg(programme("76674", "Tagesschau", -30, 15), programme("12345", "Roh", -10, 10), programme("76627", "Vorbei", -90, -30))
        val all = EpgLoader.loadEpgFromServer("${server.url}/epg.xml")
        // The first and third ids come out as ARD and ZDF; the unmapped id keeps its raw value.
        assertEquals(listOf("ARD", "12345", "ZDF"), all.map { it.channel })
        assertEquals(listOf("Tagesschau", "Über Tagesschau"), listOf(all[0].title, all[0].desc))
        assertEquals(time(-30) to time(15), all[0].start to all[0].stop)
        // Only the two running programmes are kept, keyed by channel; the ended one for ZDF drops
        // out.
        assertEquals(setOf("ARD", "12345"), EpgLoader.getCurrentProgrammes(all).keys)
        // A 404 gives an empty list rather than an exception.
        assertEquals(emptyList<EpgProgramme>(), EpgLoader.loadEpgFromServer("${server.url}/fehlt.xml"))
    }

    @Test
    fun nowPlayingPageIsReadAndMissingPartsKeepTheirDefaults() {
        write("np.php", "<b>Aktuell:</b> Nachrichten<br><b>Als Nächstes:</b> Tatort<br><b>Start:</b> 20:15<br>")
        assertEquals(Triple("Nachrichten", "Tatort", "20:15"), loadNowPlayingFromPhp("${server.url}/np.php"))
        write("np.php", "<b>Aktuell:</b> Nachrichten<br>")
        // A missing next title becomes "Unbekannt", and a missing current title or start becomes a
        // single space.
        assertEquals(Triple("Nachrichten", "Unbekannt", " "), loadNowPlayingFromPhp("${server.url}/np.php"))
        assertEquals(Triple(" ", "Unbekannt", " "), loadNowPlayingFromPhp("${server.url}/fehlt.php"))
    }

    @Test
    fun nowPlayingBarShowsStartAndNextTitleAndIsReadEveryTenSeconds() {
        write("nowplaying.php", "<b>Als Nächstes:</b> Tatort<br><b>Start:</b> 20:15<br>")
        val activity = start()
        await { activity.text(R.id.nextTitleTextView) == "20:15 Uhr. Tatort" }
        write("nowplaying.php", "<b>Aktuell:</b> Nachrichten<br>")
        // Each round moves the clock 10 s so the periodic reread fires. The new page has no next
        // title or start, so the bar falls back to " ".
        await { idle(10_000); activity.text(R.id.nextTitleTextView) == " " }
    }
}
