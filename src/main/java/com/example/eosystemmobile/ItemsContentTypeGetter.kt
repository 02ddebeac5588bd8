/*
 * Adapts a per-item content-type lambda into a lookup by list index.
 */
package com.example.eosystemmobile

class ItemsContentTypeGetter<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
