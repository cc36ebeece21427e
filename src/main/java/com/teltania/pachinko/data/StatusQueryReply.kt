/*
 * An immutable value that pairs a hex unique-code string with an online flag.
 */
package com.teltania.pachinko.data

data class StatusQueryReply(
    val uniqueCodeHex: String,
    val stateOnline: Boolean
)
