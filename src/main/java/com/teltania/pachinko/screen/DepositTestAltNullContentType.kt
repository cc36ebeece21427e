/*
 * Content-type function that returns null for every item, whatever it holds.
 */
package com.teltania.pachinko.screen

internal object DepositTestAltNullContentType : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
