package com.example.jumai.ui.screens.favorites

import com.example.jumai.data.model.CustomCategory

class ItemContentTypeLookup(
    private val contentType: Function1<CustomCategory, Any?>,
    private val items: List<CustomCategory>
) : Function1<Int, Any?> {
    /**
     * Maps a list index to the item's content type; the index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index]);
    }
}
