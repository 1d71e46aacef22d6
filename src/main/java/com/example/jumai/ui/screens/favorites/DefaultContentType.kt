package com.example.jumai.ui.screens.favorites

/**
 * Returns null for every item, so all rows share one content type and can reuse each other's
 * layout.
 */
object DefaultContentType : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
