package com.example.jumai.ui.screens.home

/** LazyList 的 contentType 适配器 */
private class NullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
