/*
 * Same index-to-key mapping, specialised to lists of strings.
 */
package com.teltania.pachinko.screen

class ItemsKeyInvokerOther(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
