package com.example.jumai.ui.screens.favorites

import com.example.jumai.data.model.CustomCategory

class ItemKeyLookup(
    private val key: Function1<CustomCategory, String>,
    private val items: List<CustomCategory>
) : Function1<Int, Any?> {
    /**
     * Index must be within items; an out-of-range index throws. Returned keys should be unique per
     * item.
     */
    override fun invoke(index: Int): Any {
        return key(items[index]);
    }
}
