/*
 * Checks that M3u.parse turns playlist text into Channel values, with the group prefixed by the
 * second argument.
 */
package com.evsaren.bawtv

import org.junit.Assert.assertEquals
import org.junit.Test

class M3uTest {
    /**
     * The expected results spell out the rules. tvg-name wins over the trailing title, and HTML
     * entities are decoded. Only the first URL after an EXTINF counts, and EXTVLCOPT lines are
     * skipped. An empty group becomes "Other" and an empty name becomes "(unnamed)". An EXTINF
     * with no URL before the next EXTINF is dropped.
     */
    @Test fun parseReadsNamesGroupsLogosAndFirstUrl() {
        val text = """
            #EXTM3U
            #EXTINF:-1 tvg-id="n.1" tvg-name="A &amp; B" tvg-logo="http://l/n.png" group-title="News",Ignored
            #EXTVLCOPT:http-user-agent=x
            http://s/1
            http://s/extra
            #EXTINF:-1 group-title="",Tom &lt;3&gt; &quot;Jerry&quot;
            http://s/2
            #EXTINF:-1 tvg-name="",
            http://s/3
            #EXTINF:-1,Unused
            #EXTINF:-1 group-title="Kids",Later
            http://s/4
        """.trimIndent()
        assertEquals(listOf(
            Channel("A & B", "http://s/1", "http://l/n.png", "n.1", "UK News"),
            Channel("Tom <3> \"Jerry\"", "http://s/2", "", "", "UK Other"),
            Channel("(unnamed)", "http://s/3", "", "", "UK Other"),
            Channel("Later", "http://s/4", "", "", "UK Kids"),
        ), M3u.parse(text, "UK "))
    }
}
