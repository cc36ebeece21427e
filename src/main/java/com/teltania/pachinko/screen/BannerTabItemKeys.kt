/*
 * Turns a per-item key function into an index-based lookup; index must lie within items.
 */
package com.teltania.pachinko.screen

/** インデックスから各項目のキーを返す。 */
internal class BannerTabItemKeys(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
): Function1<Int, Any> {
  override fun invoke(index: Int): Any {
    return key.invoke(items[index])
  }
}
