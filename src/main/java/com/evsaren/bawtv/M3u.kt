/*
 * Turns M3U playlist text into Channel records in one pass. Each #EXTINF line fills pending fields
 * from its quoted attributes and trailing title. The next line not starting with # becomes that
 * entry's stream URL. The pending state is local to each parse call.
 */
package com.evsaren.bawtv

object M3u {

    private val reGroup = Regex("group-title=\"([^\"]*)\"")
    private val reName = Regex("tvg-name=\"([^\"]*)\"")
    private val reLogo = Regex("tvg-logo=\"([^\"]*)\"")
    private val reId = Regex("tvg-id=\"([^\"]*)\"")

    /** Decode common HTML entities. */
    fun unescape(s: String): String {
        if ('&' !in s) return s
        return s.replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
    }

    /** @param prefix prepended to each channel's group. */
    fun parse(text: String, prefix: String = ""): List<Channel> {
        val out = ArrayList<Channel>()
        var pendingName = ""
        var pendingGroup = "Other"
        var pendingLogo = ""
        var pendingId = ""
        var havePending = false

        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue

            when {
                line.startsWith("#EXTINF") -> {
                    // A missing or empty group-title becomes Other before the prefix is added,
                    // e.g. prefix "UK " with group-title="" gives "UK Other".
                    pendingGroup = prefix + (reGroup.find(line)?.groupValues?.get(1)?.ifEmpty { "Other" } ?: "Other")
                    // Without a non-empty tvg-name, the text after the last comma is used; a line
                    // with no comma ends up as (unnamed).
                    val nm = reName.find(line)?.groupValues?.get(1)?.ifEmpty { null }
                        ?: line.substringAfterLast(",", "")
                    pendingName = unescape(nm.trim()).ifEmpty { "(unnamed)" }
                    pendingLogo = reLogo.find(line)?.groupValues?.get(1) ?: ""
                    pendingId = reId.find(line)?.groupValues?.get(1) ?: ""
                    havePending = true
                }
                // A URL line with no pending #EXTINF is dropped. Other # lines such as #EXTM3U are
                // skipped without clearing the pending fields.
                !line.startsWith("#") && havePending -> {
                    out.add(Channel(pendingName, line, pendingLogo, pendingId, pendingGroup))
                    havePending = false
                }
            }
        }
        return out
    }
}
