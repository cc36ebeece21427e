/*
 * Turns an index into that item's content type by applying contentType to items[index].
 */
package com.teltania.pachinko.screen

internal class BannerTabItemContentTypes(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
): Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return contentType.invoke(items[index])
  }
}
