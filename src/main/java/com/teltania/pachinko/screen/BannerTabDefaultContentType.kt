/*
 * Content-type function that returns null for any banner tab item.
 */
package com.teltania.pachinko.screen

internal object BannerTabDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
