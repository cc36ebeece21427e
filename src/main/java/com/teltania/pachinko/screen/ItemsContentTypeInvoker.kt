/*
 * Maps a list index to the content type of that item.
 */
package com.teltania.pachinko.screen

class ItemsContentTypeInvoker<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
