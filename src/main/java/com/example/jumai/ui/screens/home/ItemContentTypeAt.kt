package com.example.jumai.ui.screens.home

/** LazyList contentType 适配器 */
private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Same bounds rule as the key adapter: index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
