/*
 * Maps a grid index to the key of the platform at that index.
 */
package com.teltania.pachinko.screen

@Suppress("SpellCheckingInspection")
internal class PlatformItemsKey(
    private val key: (Platform) -> Any,
    private val items: List<Platform>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
