/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package com.example.eosystemmobile

class ItemsKeyGetter<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
