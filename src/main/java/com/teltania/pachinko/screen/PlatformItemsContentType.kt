/*
 * Maps a grid index to the content type of the platform at that index.
 */
package com.teltania.pachinko.screen

@Suppress("SpellCheckingInspection")
internal class PlatformItemsContentType(
    private val contentType: (Platform) -> Any?,
    private val items: List<Platform>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
