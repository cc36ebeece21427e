/*
 * A content-type function that returns null for every item passed in.
 */
package com.teltania.pachinko.screen

object ScannerColoredItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
