/*
 * Ignores the item it is given and always returns a null key.
 */
package com.example.eosystemmobile

object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
