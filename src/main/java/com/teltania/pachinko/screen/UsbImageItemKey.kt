/*
 * Adapts a per-item key function to look items up by list index.
 */
package com.teltania.pachinko.screen

class UsbImageItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
