/*
 * Maps a list index to the content type of the scanner string stored there.
 */
package com.teltania.pachinko.screen

class ScannerItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
