/*
 * Feeds PlaylistParser small M3U texts through a reader with a playlist URL. It checks the
 * entries, the guide URL, the resolved relative links and the texts it rejects.
 */
package com.brirotix.player.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.StringReader

class PlaylistParserTest {
    private fun parse(text: String) = PlaylistParser.parse(StringReader(text), "src", "http://127.0.0.1:8080/lists/tv.m3u")

    @Test
    fun readsChannelsGroupsLogosAndTheGuideUrl() {
        val result = parse(
            """
            #EXTM3U x-tvg-url="guide.xml,http://other/epg.xml"
            #EXTINF:-1 tvg-id="one.es" tvg-logo="logos/one.png" group-title="News, Spain",One HD
            http://127.0.0.1:8080/live/one.ts
            #EXTINF:-1 tvg-name="Two",
            streams/two.m3u8
            # a comment
            rtmp://nowhere/three
            """.trimIndent()
        )
        assertEquals("http://127.0.0.1:8080/lists/guide.xml", result.epgUrl)
        // The rtmp link after the comment line gives no entry, so two of the three links remain.
        assertEquals(2, result.entries.size)
        val (one, two) = result.entries
        assertEquals("One HD", one.item.title)
        assertEquals(setOf("News, Spain"), one.item.categories)
        assertEquals("one.es", one.epgId)
        assertEquals("http://127.0.0.1:8080/lists/logos/one.png", one.image)
        assertEquals("http://127.0.0.1:8080/live/one.ts", one.locator)
        assertEquals(MediaKind.CHANNEL, one.item.kind)
        assertEquals("Two", two.item.title)
        // Without a group-title the entry falls into Sin categoría, and as the second entry it is
        // numbered 2.
        assertEquals(setOf("Sin categoría"), two.item.categories)
        assertEquals(2, two.item.number)
        assertEquals(false, two.hasEpg)
        assertNull(two.image)
        assertEquals("http://127.0.0.1:8080/lists/streams/two.m3u8", two.locator)
    }

    @Test
    fun sameChannelInTheSameGroupIsKeptOnce() {
        val line = "#EXTINF:-1 tvg-id=\"a\" group-title=\"G\",A\nhttp://h/a\n"
        assertEquals(1, parse("#EXTM3U\n$line$line").entries.size)
    }

    @Test
    fun rejectsTextThatIsNoPlaylistOrHasNoPlayableChannel() {
        // The first text has no #EXTM3U header; the second has one, but its only link is ftp.
        assertThrows(IllegalArgumentException::class.java) { parse("#EXTINF:-1,A\nhttp://h/a") }
        assertThrows(IllegalArgumentException::class.java) { parse("#EXTM3U\n#EXTINF:-1,A\nftp://h/a") }
    }
}
