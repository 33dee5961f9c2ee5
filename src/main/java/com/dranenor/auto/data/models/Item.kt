/*
 * Mutable entry record with a parent link, text, a browse flag and an optional clip; every
 * property has a default.
 */
package com.dranenor.auto.data.models

data class Item(
    var id: String = "",
    var parentId: String = "",
    var text: String = "",
    var isBrowseable: Boolean = false,
    var detailText: String? = "",
    var imgUrl: String? = "",
    var sectionHeader: String? = null,
    var showId: String? = null,
    var clip: Clip? = null
)
{
    /**
     * default is one shared instance, so a change to any of its var properties is seen by every
     * user of it.
     */
    companion object {

        /**
         * Provides a default item object
         */
        val default: Item = Item()
    }

}
