/*
 * Holds one playlist entry: display name, stream URL, logo, id and group.
 */
package com.evsaren.bawtv

data class Channel(
    val name: String,
    val url: String,
    val logo: String,
    val id: String,
    val group: String
)
