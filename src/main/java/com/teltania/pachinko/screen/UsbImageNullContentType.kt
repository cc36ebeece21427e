/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.teltania.pachinko.screen

object UsbImageNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
