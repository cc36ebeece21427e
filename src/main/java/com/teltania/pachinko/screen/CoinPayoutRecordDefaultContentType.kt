/*
 * Content-type function that returns null for any coin payout record item.
 */
package com.teltania.pachinko.screen

internal object CoinPayoutRecordDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
