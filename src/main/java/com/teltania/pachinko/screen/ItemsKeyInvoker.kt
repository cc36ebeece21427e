/*
 * Maps a list index to the key computed for that item.
 */
package com.teltania.pachinko.screen

class ItemsKeyInvoker<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
