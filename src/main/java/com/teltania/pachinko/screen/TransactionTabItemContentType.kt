/*
 * Adapts a per-item content-type function to look items up by list index.
 */
package com.teltania.pachinko.screen

class TransactionTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
