package com.example.jumai.ui.screens.home

/** LazyList itemKey 适配器 */
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws if index is outside items; index must come from the same list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
