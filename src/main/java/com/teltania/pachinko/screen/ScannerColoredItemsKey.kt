/*
 * Maps a list index to the key computed from the string at that index.
 */
package com.teltania.pachinko.screen

class ScannerColoredItemsKey(
    private val key: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
